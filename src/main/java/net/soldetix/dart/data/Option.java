/*
 * Holds one wizard option read by ConfigXml; next carries the option's next attribute and
 * description its element markup, stored unchanged.
 */
package net.soldetix.dart.data;

public class Option
   {
   private static final String TAG = "Option";

   public final String filter;
   public final String title;
   public final String description;
   public final String x;
   public final String next;

   public Option(final String filter, final String title, String description, final String x, final String next)
      {
      this.filter = filter;
      this.title = title;
      this.description = description;
      this.x = x;
      this.next = next;
      }
   }
