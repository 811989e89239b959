/*
 * Holds one battery health entry from ConfigXml: its numeric id, cleaned description, url and
 * image.
 */
package net.soldetix.dart.data;

public class HealthState
   {
   public int    id;
   public String description, url, image;

   public HealthState(int id, String description, String url, String image)
      {
      this.id = id;
      this.description = description;
      this.url = url;
      this.image = image;
      }
   }
