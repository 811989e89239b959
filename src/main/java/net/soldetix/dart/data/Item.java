/*
 * Holds one menu entry built by Menu.addItem. Title and description are split on '|' into
 * DelimitedString parts, while the other attributes are stored as given.
 */
package net.soldetix.dart.data;

public class Item
   {
   private static final String TAG = "Item";

   public final String filter;
   public final String icon;
   public final DelimitedString title;
   public final DelimitedString description;
   public final String ricon;
   public final String background;
   public final String x;

   public Item(final String filter, final String icon, final String title, final String description,
                final String ricon, final String background, String x)
      {
      this.filter = filter;
      this.icon = icon;
      // A null title yields a DelimitedString whose get always returns null.
      this.title = new DelimitedString(title);
      this.description = new DelimitedString(description);
      this.ricon = ricon;
      this.background = background;
      this.x = x;
      }
   }
