/*
 * Serves read-only metadata for content URIs. query builds a one-row cursor: the display name is
 * the URI's last path segment, and the size comes from the subclass's getDataLength. getType maps
 * the URI's extension to a MIME type, and insert, update and delete always throw.
 */
package net.soldetix.dart.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

// =================================================================================================
/**
 * Read-only provider of files: answers the display name and size of a file and its type from
 * its extension. Subclasses open the files and give their lengths.
 */

public abstract class AbstractFileProvider extends ContentProvider
   {
   /**
    * Called only when the projection asks for SIZE, once per query; the long is boxed into the
    * cursor row.
    */
   protected abstract long getDataLength(Uri content);

   @Override
   public Cursor query(Uri content, String[] projection, String selection, String[] selectionArgs,
                       String sortOrder)
      {
      // A null projection means all columns, and these two OpenableColumns are the only ones this
      // provider fills.
      if (projection == null)
         {
         projection = new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
         }
      Object[] row = new Object[projection.length];
      // Any other requested column name still gets a column, but its value stays null in the row.
      for (int i = 0; i < projection.length; i++)
         {
         if (OpenableColumns.DISPLAY_NAME.equals(projection[i]))
            {
            row[i] = content.getLastPathSegment();
            }
         else if (OpenableColumns.SIZE.equals(projection[i]))
            {
            row[i] = getDataLength(content);
            }
         }
      // A capacity of one matches the single row added below.
      MatrixCursor cursor = new MatrixCursor(projection, 1);
      cursor.addRow(row);
      return cursor;
      }

   @Override
   public String getType(Uri content)
      {
      String extension = MimeTypeMap.getFileExtensionFromUrl(content.toString());
      // Lowercasing lets an extension such as PDF match the map's lowercase keys;
      // getMimeTypeFromExtension returns null for an unknown extension.
      return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
      }

   @Override
   public Uri insert(Uri content, ContentValues values)
      {
      throw new UnsupportedOperationException("Read-only provider");
      }

   @Override
   public int update(Uri content, ContentValues values, String selection, String[] selectionArgs)
      {
      throw new UnsupportedOperationException("Read-only provider");
      }

   @Override
   public int delete(Uri content, String selection, String[] selectionArgs)
      {
      throw new UnsupportedOperationException("Read-only provider");
      }
   }
