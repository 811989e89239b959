/*
 * Holds one wizard step: a fixed id, title and description, plus an options list that grows by one
 * entry per addOption call, in call order.
 */
package net.soldetix.dart.data;

import java.util.ArrayList;
import java.util.List;

public class Wizard
   {
   private static final String TAG = "Wizard";

   public final String id;
   public final String title;
   public final String description;
   /**
    * Options are kept in document order. ConfigXml adds only those that pass the device filter.
    */
   public List<Option> options = null;

   public Wizard(final String id, final String title, final String description)
      {
      this.id = id;
      this.title = title;
      this.description = description;
      // Set in the constructor, so addOption never meets the null initial value.
      options = new ArrayList<>();
      }

   public void addOption(String filter, String title, String description, String x, String next)
      {
      Option option = new Option(filter, title, description, x, next);
      options.add(option);
      }
   }
