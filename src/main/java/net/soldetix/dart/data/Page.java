/*
 * Holds a page parsed by ConfigXml with its attributes and the shortcuts that passed the device
 * filter. Pages compare by id so ConfigXml.getPages can return them sorted.
 */
package net.soldetix.dart.data;

import java.util.ArrayList;
import java.util.List;

public class Page implements Comparable<Page>
   {
   private static final String TAG = "Page";

   public final String id;
   public final String icon;
   public final String title;
   public final String background;
   public final String x;

   public List<Shortcut> shortcuts;


   public Page(String id, String icon, String title, String background, String x)
      {
      this.id = id;
      this.icon = icon;
      this.title = title;
      this.background = background;
      this.x = x;
      shortcuts = new ArrayList<>();
      }

   /**
    * Appends a Shortcut, not an Item; shortcuts keep document order.
    */
   public void addItem(String filter, String icon, String title, String x)
      {
      Shortcut shortcut = new Shortcut(filter, icon, title, x);
      shortcuts.add(shortcut);
      }

   @Override
   public int compareTo(Page o)
      {
      // Ordering by id is used by ConfigXml.getPages(). Both ids must be non-null.
      return  id.compareTo(o.id);
      }
   }
