package net.soldetix.dart.content;

import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

// =================================================================================================
/**
 * Provides the read methods required for the AbstractFileProvider base class.
 */

public class FileProvider extends AbstractFileProvider
   {
   /**
    * Authority for the files this provider serves. Request paths resolve under the app's files
    * directory.
    */
   public static final Uri CONTENT_URI = Uri.parse("content://com.genmobile.dart.cp.files/");

   @Override
   protected long getDataLength(Uri content)
      {
      // A file that does not exist reports length 0, since File.length() returns 0 for it.
      File file = resolveFile(content);
      return file.length();
      }

   // =============================================================================================
   /**
    * Resolve the canonical file for the given URI, ensuring it is in this storage area. Throws
    * SecurityException if the resolved path lies outside the files directory.
    */

   private File resolveFile(Uri content)
      {
      // Canonicalising resolves "..", "." and symbolic links before the prefix check. A path like
      // "/../x" therefore cannot pass as lying inside the root.
      File rootDir = getContext().getFilesDir();
      try
         {
         String rootPath = rootDir.getCanonicalPath();
         File file = new File(rootDir, content.getPath()).getCanonicalFile();
         String path = file.getPath();
         // The separator is appended so that a sibling such as "<root>2/x" is not accepted just
         // because it starts with "<root>".
         if (path.equals(rootPath) == false && path.startsWith(rootPath + File.separator) == false)
            {
            throw new SecurityException("Resolved path jumped beyond root");
            }
         return file;
         }
      catch (IOException e)
         {
         // Any failure to canonicalise is reported the same way as an escape, so callers only
         // handle SecurityException.
         throw new SecurityException("Unable to resolve path");
         }
      }

   @Override
   public boolean onCreate()
      {
      return true;
      }

   // =============================================================================================
   /**
    * Open a file for the given URL, providing a ParcelFileDescriptor for it. Throws
    * FileNotFoundException if no user guide file exists at that URL.
     */

   @Override
   public ParcelFileDescriptor openFile(Uri content, String mode) throws FileNotFoundException
      {
      // Resolve the complete path, and ensure it is in this storage area
      File file = resolveFile(content);

      // Attempt to open the file
      if (file.exists() && file.getPath().endsWith("user_guide.pdf"))
         {
         // Create & validate the mode request
         int fileMode = parseMode(mode);
         // Only an existing file whose path ends in "user_guide.pdf" is opened. Every other path
         // gets FileNotFoundException, even if the file exists.
         return ParcelFileDescriptor.open(file, fileMode);
         }
      throw new FileNotFoundException(content.getPath());
      }

   // =============================================================================================
   /**
    * Convert the Mode String to the bit flags required for ParcelFileDescriptor. Throws an
    * IllegalArgumentException if the mode String is not valid.
    *
    * @param mode mode for accessing file.
    * @return value of the mode specified; one of ParcelFileDescriptor.MODE_READ_ONLY,
    *   ParcelFileDescriptor.MODE_WRITE_ONLY, ..._READ_WRITE,
    *   ..._READ_WRITE_APPEND, or ..._READ_WRITE_TRUNCATE.
     */
   private static int parseMode(String mode)
      {
      // A null or unknown mode falls through to IllegalArgumentException, whose message reads "Bad
      // mode 'null'" for null.
      if ("r".equals(mode))
         {
         return ParcelFileDescriptor.MODE_READ_ONLY;
         }
      // "w" and "wt" give the same flags: both truncate and create.
      if ("w".equals(mode) || "wt".equals(mode))
         {
         return ParcelFileDescriptor.MODE_WRITE_ONLY |
            ParcelFileDescriptor.MODE_TRUNCATE | ParcelFileDescriptor.MODE_CREATE;
         }
      if ("wa".equals(mode))
         {
         return ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_APPEND |
            ParcelFileDescriptor.MODE_CREATE;
         }
      if ("rw".equals(mode))
         {
         return ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE;
         }
      if ("rwt".equals(mode))
         {
         return ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_TRUNCATE |
            ParcelFileDescriptor.MODE_CREATE;
         }

      // Bad parameter
      throw new IllegalArgumentException("Bad mode '" + mode + "'");
      }
   }
