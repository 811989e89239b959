package net.soldetix.dart.data;

public class HealthState
   {
   public int    id;
   public String description, url, image;

   public HealthState(int id, String title, String url, String image)
      {
      this.id = id;
      // The constructor's title argument is stored as the description.
      this.description = title;
      this.url = url;
      this.image = image;
      }
   }
