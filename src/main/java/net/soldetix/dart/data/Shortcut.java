/*
 * Holds one page shortcut read by ConfigXml; the title is split on '|' into trimmed parts, and the
 * other fields are kept as given.
 */
package net.soldetix.dart.data;

public class Shortcut
   {
   private static final String TAG = "Shortcut";

   public final String filter;
   public final String icon;
   public final DelimitedString title;
   public final String x;

   public Shortcut(final String filter, final String icon, final String title, final String x)
      {
      this.filter = filter;
      this.icon = icon;
      this.title = new DelimitedString(title);
      this.x = x;
      }
   }
