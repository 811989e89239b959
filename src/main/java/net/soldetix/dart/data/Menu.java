/*
 * Holds a menu parsed by ConfigXml: its id, icon and title, plus the list of items that passed the
 * device filter, appended through addItem.
 */
package net.soldetix.dart.data;

import java.util.ArrayList;
import java.util.List;

public class Menu
   {
   private static final String TAG = "Menu";

   public final String id;
   public final String icon;
   public final String title;
   public List<Item> items = null;

   public Menu(final String id, final String icon, final String title)
      {
      this.id = id;
      this.icon = icon;
      this.title = title;
      items = new ArrayList<>();
      }

   public void addItem(String filter, String icon, String title, String description, String ricon,
                       String background, String x)
      {
      // Items keep insertion order, which matches document order.
      Item item = new Item(filter, icon, title, description, ricon, background, x);
      items.add(item);
      }

   }
