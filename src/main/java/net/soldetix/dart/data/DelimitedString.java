package net.soldetix.dart.data;

// =====================================================================================================================
/**
 * A string split on '|' into trimmed parts.
 */

public class DelimitedString
   {
   private static final String TAG = "DelimitedString";

   /**
    * Null when constructed from null, so every get() then returns null.
    */
   final String []  arr;

   public DelimitedString(String s)
      {
      if (s == null)
         {
         arr = null;
         }
      else
         {
         // Trailing empty parts are dropped by String.split. "A | B |" gives ["A", "B"].
         arr = s.split("\\|");
         for (int i=0; i<arr.length; i++)
            {
            arr[i] = arr[i].trim();
            }
         }
      }

   /**
    *
    * @param index position of the wanted part
    * @return the part at that position, or null if there is none
    */

   public String get(int index)
      {
      String txt = null;
      // Out-of-range indexes, negative ones included, return null rather than throwing.
      if (arr != null && index >= 0 && index < arr.length)
         {
         txt = arr[index];
         }
      return (txt);
      }
   }
