/*
 * Reads the app's XML configuration into one shared object and serves the parsed values through
 * getters. load picks the most specific cached file for the default locale, or else the bundled
 * resource, and checks the version of the root dart element. It then walks every parser event,
 * turning eula, overdue, battery, page, menu and wizard elements into fields and id-keyed maps;
 * child entries are kept only when DeviceUtil.matchesFilter accepts their filter. getInstance
 * creates and loads the object once; load can be called again to reload, and delete removes the
 * cached files so a later load falls back.
 */
package net.soldetix.dart.data;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.soldetix.dart.R;
import net.soldetix.dart.platform.DeviceUtil;
import net.soldetix.dart.server.SenderService;
import net.soldetix.dart.server.SpoolerService;
import net.soldetix.dart.util.SkyLog;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

// Elements
// =====================================================================
// dart        version=, timeout=, maxsize=, maxcount=, dataTestUrl=
// eula        version=, text
// overdue     color=, title=, subtitle=, x=
// battery     health   id=, url=, image=, description
// page        id=, icon=, title=, background=, x=
// shortcut    filter=, icon=, title=, x=
// menu        id=, icon=, title=
// item        filter=, icon=, title=, ricon=, background=, x=, description
// wizard      id=, title=, description=
// option      filter=, title=, x=, next=, description


public class ConfigXml
   {
   private static final String TAG = "ConfigXml";

   /**
    * Null namespace, so attributes are matched by name alone, which fits the parser built without
    * namespace support.
    */
   private static final String NAMESPACE = null;

   /**
    * The root version attribute must equal this string exactly; a missing or different value
    * aborts the load.
    */
   private static final String SCHEMA_VERSION = "1";

   // =================================================================================================
   // Private data

   // Singleton data
   private static ConfigXml instance = null;
   /**
    * Application context set by getInstance before the first load; load and delete use it for the
    * cache directory, resources and DeviceUtil.
    */
   private Context  context = null;
   /**
    * The defaults 10, 10 and 100 come from clear. timeout keeps its default when the attribute is
    * absent, while maxsize and maxcount must be present or Integer.valueOf throws and the load
    * stops.
    */
   private int timeout;
   private int maxSize;
   private int maxCount;

   /**
    * Taken from dataTestUrl, or SenderService.getWebUrl() plus "/Test" when that attribute is
    * absent.
    */
   private String dataTestUrl;
   /**
    * Eula text with its tags rebuilt by getMarkup and escaped backslash-n pairs turned into
    * newlines; eulaVersion comes from the eula element's required version attribute.
    */
   private String eulaText;
   private int eulaVersion;
   /**
    * Attributes of the overdue element; overdueAction holds its x attribute.
    */
   private String overdueColor;
   private String overdueTitle;
   private String overdueSubtitle;
   private String overdueAction;

   /**
    * Each map is keyed by the element's id, and a repeated id replaces the earlier entry. The maps
    * are created once in the constructor and only emptied by clear, so references to them stay the
    * same across reloads.
    */
   private Map<Integer, HealthState> health;
   private Map<String, Page> pages;
   private Map<String, Menu> menus;
   private Map<String, Wizard> wizards;

   private String version;

   // =================================================================================================
   /**
    * Private constructor of the singleton; use getInstance().
    */

   private ConfigXml()
      {
      version = null;
      dataTestUrl = null;
      eulaText = null;

      overdueColor = null;
      overdueTitle = null;
      overdueSubtitle = null;
      overdueAction = null;

      health = new HashMap<>();
      pages = new HashMap<>();
      menus = new HashMap<>();
      wizards = new HashMap<>();
      }

   /**
    * Resets every value load sets and restores the numeric defaults, so a reload starts from
    * defaults rather than from the previous file's values.
    */
   private void clear()
      {
      timeout = 10;
      maxSize = 10;
      maxCount = 100;

      dataTestUrl = null;
      eulaText = null;
      eulaVersion = 0;

      overdueColor = null;
      overdueTitle = null;
      overdueSubtitle = null;
      overdueAction = null;

      health.clear();
      pages.clear();
      menus.clear();
      wizards.clear();
      }

   // =================================================================================================
   /**
    * Method used to launch the singleton. Subsequent calls to this method do not reload the
    * xml file.
    *
    * @param context is the current context.
    * @return a pointer to the singleton
    */

   public static ConfigXml getInstance(final Context context)
      {
      // Only the first call creates and loads the instance; later calls return it and ignore their
      // context argument.
      if (instance == null)
         {
         try
            {
            instance = new ConfigXml();
            // Holds the application context so the long-lived singleton does not keep the caller's
            // shorter-lived context.
            instance.context = context.getApplicationContext();
            // load logs and swallows errors inside its try block, so a partial parse still leaves
            // a usable instance.
            instance.load();
            }
         catch (final Exception e)
            {
            SkyLog.e(TAG, "EXCEPTION: ", e);
            // Dropping the instance lets the next call try again; until then callers get null.
            instance = null;
            }
         }
      return (instance);
      }

   /**
    * Rebuilds the current element's content as one string: nested tags are written back by name
    * with their attributes dropped, and text is appended unchanged. It stops on an end tag bearing
    * the outer element's name and leaves the parser there for the caller's require check; an empty
    * element gives an empty string.
    */
   private String getMarkup(final XmlPullParser parser) throws IOException, XmlPullParserException
      {
      String html = "";
      String pair = parser.getName();
      parser.require(XmlPullParser.START_TAG, null, pair);

      // The loop ends only on an end tag whose name equals the outer element's; other event types
      // are ignored.
      while (parser.next() != XmlPullParser.END_TAG || !pair.equals(parser.getName()))
         {
         switch (parser.getEventType())
            {
            case XmlPullParser.START_TAG:
               html = html + "<" + parser.getName() + ">";
               break;

            case XmlPullParser.END_TAG:
               html = html + "</" + parser.getName() + ">";
               break;

            case XmlPullParser.TEXT:
               html = html + parser.getText();
               break;
            }
         }
      return (html);
      }

   /**
    * Removes the same three cached candidates that load searches for the current locale, e.g.
    * dart.en_US.xml, dart.en.xml and dart.xml, so the next load uses the bundled resource. The
    * results of File.delete are not checked.
    */
   public void delete()
      {
      Locale locale = Locale.getDefault();

      File file = new File(context.getCacheDir() + "/dart." + locale.toString() + ".xml");
      if (file.exists())
         {
         SkyLog.w(TAG, "Deleting " + file.getPath());
         file.delete();
         }

      file = new File(context.getCacheDir() + "/dart." + locale.getLanguage() + ".xml");
      if (file.exists())
         {
         SkyLog.w(TAG, "Deleting " + file.getPath());
         file.delete();
         }

      file = new File(context.getCacheDir() + "/dart.xml");
      if (file.exists())
         {
         SkyLog.w(TAG, "Deleting " + file.getPath());
         file.delete();
         }
      }

   // =================================================================================================
   /**
    * Accessors for the values loaded from the configuration file.
    */

   public String getDataTestUrl()
      {
      return dataTestUrl;
      }

   public String getEulaText()
      {
      return (eulaText);
      }

   public int getEulaVersion()
      {
      return eulaVersion;
      }

   /**
    * Returns null when no health element had this id.
    */
   public HealthState getHealth(int id)
      {
      return (health.get(id));
      }

   public int getMaxCount()
      {
      return maxCount;
      }

   public int getMaxSize()
      {
      return maxSize;
      }

   /**
    * Menu, page and wizard lookups return null for an unknown id.
    */
   public Menu getMenu(String id)
      {
      return (menus.get(id));
      }

   public String getOverdueAction()
      {
      return (overdueAction);
      }

   public String getOverdueColor()
      {
      return (overdueColor);
      }

   public String getOverdueSubtitle()
      {
      return (overdueSubtitle);
      }

   public String getOverdueTitle()
      {
      return (overdueTitle);
      }

   public Page getPage(String id)
      {
      return (pages.get(id));
      }

   public List<Page> getPages()
      {
      // Copies the map values into a new list and sorts it with Page.compareTo, so callers get
      // pages in id order and may change the list freely.
      List<Page> list = new ArrayList<>(pages.values());
      Collections.sort(list);
      return (list);
      }

   public int getTimeout()
      {
      return timeout;
      }

   public String getVersion()
      {
      return (version);
      }

   public Wizard getWizard(String id)
      {
      return (wizards.get(id));
      }

   // =================================================================================================
   /**
    * Method to load the contents of the xml configuration file.
    */

   public synchronized void load()
      {
      // Starts from defaults so values from an earlier load do not survive a file that omits them.
      clear();
      // Decides, through matchesFilter, which shortcut, item and option entries this device keeps.
      DeviceUtil deviceInfo = new DeviceUtil(context);

      // Declared outside the try so finally can close it; it stays null when the bundled resource
      // is used.
      FileInputStream in = null;
      try
         {
         Locale locale = Locale.getDefault();
         // Lookup runs from most to least specific: for locale en_US it tries dart.en_US.xml, then
         // dart.en.xml, then dart.xml in the cache directory.
         File file = new File(context.getCacheDir() + "/dart." + locale.toString() + ".xml");
         SkyLog.v(TAG, "Searching for " + file.getPath());
         if (file.exists() == false)
            {
            file = new File(context.getCacheDir() + "/dart." + locale.getLanguage() + ".xml");
            SkyLog.v(TAG, "Searching for " + file.getPath());
            if (file.exists() == false)
               {
               file = new File(context.getCacheDir() + "/dart.xml");
               SkyLog.v(TAG, "Searching for " + file.getPath());
               }
            }

         XmlPullParser xml = null;
         if (file.exists() == false)
            {
            SkyLog.i(TAG, "Loading xml from resource file");
            xml = context.getResources().getXml(R.xml.dart);
            xml.next();
            }
         else
            {
            SkyLog.d(TAG, "Loading xml from " + file.getPath());
            in = new FileInputStream(file);

            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(false);
            xml = factory.newPullParser();
            // A null encoding lets the parser detect the encoding from the document.
            xml.setInput(in, null);
            }

         xml.nextTag();
         // The root element must be dart; require throws otherwise, which ends the load.
         xml.require(XmlPullParser.START_TAG, null, "dart");

         String version = xml.getAttributeValue(NAMESPACE, "version");
         if (version == null || version.equals(SCHEMA_VERSION) == false)
            {
            // Thrown before any value is read, so a wrong version leaves only the defaults from
            // clear.
            throw new InvalidParameterException("expected version " + SCHEMA_VERSION + " got " + version);
            }

         String value = xml.getAttributeValue(NAMESPACE, "timeout");
         if (value != null)
            {
            timeout = Integer.valueOf(value);
            }

         value = xml.getAttributeValue(NAMESPACE, "maxsize");
         maxSize = Integer.valueOf(value);
         value = xml.getAttributeValue(NAMESPACE, "maxcount");
         maxCount = Integer.valueOf(value);
         // Pushed to the spooler right after parsing and before any child element, so these limits
         // apply even if a later element fails to parse.
         SpoolerService.setParameters(context, this.maxSize, this.maxCount);

         dataTestUrl = xml.getAttributeValue(NAMESPACE, "dataTestUrl");
         if (dataTestUrl == null)
            {
            dataTestUrl = SenderService.getWebUrl() + "/Test";
            }

         // Walks every parser event of the document. The dart start tag and unknown elements match
         // no branch and are passed over, though their children are still visited. Each branch
         // leaves the parser on its element's start or end tag, and the next call at the bottom of
         // the loop moves past it.
         while (xml.getEventType() != XmlPullParser.END_DOCUMENT)
            {
            if (xml.getEventType() == XmlPullParser.START_TAG)
               {
               if (xml.getName().equals("eula"))
                  {
                  xml.require(XmlPullParser.START_TAG, null, "eula");

                  // A missing version attribute makes Integer.valueOf throw, which ends the load.
                  eulaVersion = Integer.valueOf(xml.getAttributeValue(NAMESPACE, "version"));
                  eulaText = getMarkup(xml);
                  // Turns literal backslash-n pairs in the text into real line breaks.
                  eulaText = eulaText.replace("\\n", "\n");

                  xml.require(XmlPullParser.END_TAG, null, "eula");
                  }

               else if (xml.getName().equals("overdue"))
                  {
                  xml.require(XmlPullParser.START_TAG, null, "overdue");

                  // Only attributes are read; the parser stays on the start tag and the main loop
                  // steps on from there.
                  overdueColor = xml.getAttributeValue(NAMESPACE, "color");
                  overdueTitle = xml.getAttributeValue(NAMESPACE, "title");
                  overdueSubtitle = xml.getAttributeValue(NAMESPACE, "subtitle");
                  overdueAction = xml.getAttributeValue(NAMESPACE, "x");
                  }

               else if (xml.getName().equals("battery"))
                  {
                  xml.require(XmlPullParser.START_TAG, null, "battery");
                  // A self-closing battery element has no children, and its end tag is then passed
                  // over by the main loop.
                  if (xml.isEmptyElementTag() == false)
                     {
                     // Each child must be a health element or require throws; the loop ends on the
                     // battery end tag that nextTag returns.
                     while (xml.nextTag() == XmlPullParser.START_TAG)
                        {
                        xml.require(XmlPullParser.START_TAG, null, "health");
                        // id is required: a missing one throws in Integer.valueOf.
                        int id = Integer.valueOf(xml.getAttributeValue(NAMESPACE, "id"));
                        String url = xml.getAttributeValue(NAMESPACE, "url");
                        String image = xml.getAttributeValue(NAMESPACE, "image");
                        String description = getMarkup(xml);
                        // Order matters: real newlines from the source are removed first, then
                        // escaped backslash-n pairs become line breaks, then runs of spaces shrink
                        // to one and the ends are trimmed. E.g. two spaces, Charge, newline, three
                        // spaces, now, backslash-n, wait gives Charge now, a line break, wait.
                        // Converting the escapes first would let the first step strip those line
                        // breaks too.
                        description = description.replace("\n", "").replace("\\n", "\n");
                        description = description.replaceAll("( )+", " ").trim();
                        xml.require(XmlPullParser.END_TAG, null, "health");

                        HealthState hs = new HealthState(id, description, url, image);
                        health.put(id, hs);
                        }
                     xml.require(XmlPullParser.END_TAG, null, "battery");
                     }
                  }

               else if (xml.getName().equals("page"))
                  {
                  xml.require(XmlPullParser.START_TAG, null, "page");
                  String id = xml.getAttributeValue(NAMESPACE, "id");
                  String icon = xml.getAttributeValue(NAMESPACE, "icon");
                  String title = xml.getAttributeValue(NAMESPACE, "title");
                  String background = xml.getAttributeValue(NAMESPACE, "background");
                  String x = xml.getAttributeValue(NAMESPACE, "x");
                  // The page is built before its children are read so that accepted shortcuts are
                  // added in document order.
                  Page page = new Page(id, icon, title, background, x);

                  if (xml.isEmptyElementTag() == false)
                     {
                     while (xml.nextTag() == XmlPullParser.START_TAG)
                        {
                        xml.require(XmlPullParser.START_TAG, null, "shortcut");
                        String filter = xml.getAttributeValue(NAMESPACE, "filter");
                        String micon = xml.getAttributeValue(NAMESPACE, "icon");
                        String mtitle = xml.getAttributeValue(NAMESPACE, "title");
                        String mx = xml.getAttributeValue(NAMESPACE, "x");
                        // Shortcuts carry attributes only: nextTag moves straight to the
                        // shortcut's end tag and throws if text content sits in between.
                        if (xml.nextTag() == XmlPullParser.END_TAG)
                           {
                           xml.require(XmlPullParser.END_TAG, null, "shortcut");
                           }
                        // Entries whose filter this device does not match are dropped, yet the
                        // page itself is always stored.
                        if (deviceInfo.matchesFilter(filter))
                           {
                           page.addItem(filter, micon, mtitle, mx);
                           }
                        }
                     xml.require(XmlPullParser.END_TAG, null, "page");
                     }
                  pages.put(id, page);
                  }

               else if (xml.getName().equals("menu"))
                  {
                  xml.require(XmlPullParser.START_TAG, null, "menu");
                  String id = xml.getAttributeValue(NAMESPACE, "id");
                  String icon = xml.getAttributeValue(NAMESPACE, "icon");
                  String title = xml.getAttributeValue(NAMESPACE, "title");
                  Menu menu = new Menu(id, icon, title);

                  if (xml.isEmptyElementTag() == false)
                     {
                     while (xml.nextTag() == XmlPullParser.START_TAG)
                        {
                        xml.require(XmlPullParser.START_TAG, null, "item");
                        String filter = xml.getAttributeValue(NAMESPACE, "filter");
                        String micon = xml.getAttributeValue(NAMESPACE, "icon");
                        String mtitle = xml.getAttributeValue(NAMESPACE, "title");
                        String ricon = xml.getAttributeValue(NAMESPACE, "ricon");
                        String mbackground = xml.getAttributeValue(NAMESPACE, "background");
                        String mx = xml.getAttributeValue(NAMESPACE, "x");
                        // Item content is kept as rebuilt markup, without the newline and space
                        // handling that health descriptions get; Item later splits it on '|'.
                        String description = getMarkup(xml);
                        xml.require(XmlPullParser.END_TAG, null, "item");

                        if (deviceInfo.matchesFilter(filter))
                           {
                           menu.addItem(filter, micon, mtitle, description, ricon, mbackground, mx);
                           }
                        }
                     xml.require(XmlPullParser.END_TAG, null, "menu");
                     }
                  menus.put(id, menu);
                  }

               else if (xml.getName().equals("wizard"))
                  {
                  xml.require(XmlPullParser.START_TAG, null, "wizard");
                  String id = xml.getAttributeValue(NAMESPACE, "id");
                  String title = xml.getAttributeValue(NAMESPACE, "title");
                  // Unlike option descriptions, the wizard description comes from an attribute.
                  String description = xml.getAttributeValue(NAMESPACE, "description");
                  Wizard wizard = new Wizard(id, title, description);

                  if (xml.isEmptyElementTag() == false)
                     {
                     while (xml.nextTag() == XmlPullParser.START_TAG)
                        {
                        xml.require(XmlPullParser.START_TAG, null, "option");
                        String filter = xml.getAttributeValue(NAMESPACE, "filter");
                        String mtitle = xml.getAttributeValue(NAMESPACE, "title");
                        String mx = xml.getAttributeValue(NAMESPACE, "x");
                        String mnext = xml.getAttributeValue(NAMESPACE, "next");
                        // The option's own content, rebuilt by getMarkup, becomes its description.
                        String mdescription = getMarkup(xml);
                        xml.require(XmlPullParser.END_TAG, null, "option");

                        if (deviceInfo.matchesFilter(filter))
                           {
                           wizard.addOption(filter, mtitle, mdescription, mx, mnext);
                           }
                        }
                     xml.require(XmlPullParser.END_TAG, null, "wizard");
                     }
                  wizards.put(id, wizard);
                  }
               }
            // Advances one event; without this the loop would process the same tag forever.
            xml.next();
            }
         }

      catch (final Exception e)
         {
         // Any failure stops parsing here: values read before it stay, the rest keep the defaults
         // from clear, and callers are not told.
         SkyLog.e(TAG, "EXCEPTION: ", e);
         }

      finally
         {
         try
            {
            if (in != null)
               {
               in.close();
               }
            }
         catch (Exception e)
            {
            // Do nothing
            }
         }
      }
   }
