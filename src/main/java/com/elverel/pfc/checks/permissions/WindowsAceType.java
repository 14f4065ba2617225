/*
 * Two ACE kinds; fromInt maps code 0 to allowed and 1 to denied, and returns null for every other
 * code.
 */
package com.elverel.pfc.checks.permissions;

public enum WindowsAceType
{
   ACCESS_ALLOWED_ACE,
   ACCESS_DENIED_ACE;

   public static WindowsAceType fromInt( int type )
   {
      switch ( type )
      {
         case 0: return ACCESS_ALLOWED_ACE;
         case 1: return ACCESS_DENIED_ACE;
         default: return null;
      }
   }
}
