/*
 * Gathers static helpers around one private SharedPreferences file, raw byte streams and the spool
 * folder. Each preference reader and writer fetches the file through prefs, and writes commit
 * synchronously. The file helpers share copy and readAllBytes, which back the hashes, the text
 * reads and unzip. createSpoolFile keeps a static stamp across calls so spool names keep rising.
 * getDrawable looks in the cache dir before falling back to the app's drawable resources.
 */
package net.soldetix.dart.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Static helpers: the app's one preferences file, clocks, hashes, text files, the spool, zips,
 * shell commands and the images that the config names.
 */
public class Util {
    private static final String TAG = "Util";

    /**
     * Name of the one preferences file that every reader and writer here uses.
     */
    private static final String PREFS = "dart";

    /**
     * The last stamp handed out: milliseconds times 1000, plus a sequence. It is shared by all
     * createSpoolFile calls, which are synchronized so no two get the same value.
     */
    private static long lastSpoolStamp = 0;

    private static SharedPreferences prefs(Context context) {
        // Using the application context gives the same file whatever context the caller passes,
        // activity or service.
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static String readSharedPref(Context context, String key, String defValue) {
        return prefs(context).getString(key, defValue);
    }

    public static int readSharedPref(Context context, String key, int defValue) {
        return prefs(context).getInt(key, defValue);
    }

    public static long readSharedPref(Context context, String key, long defValue) {
        return prefs(context).getLong(key, defValue);
    }

    public static boolean readSharedPref(Context context, String key, boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }

    public static void writeSharedPref(Context context, String key, String value) {
        // commit writes before it returns, so a read right after sees the new value.
        prefs(context).edit().putString(key, value).commit();
    }

    public static void writeSharedPref(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).commit();
    }

    public static void writeSharedPref(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).commit();
    }

    public static void writeSharedPref(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).commit();
    }

    public static void removeSharedPref(Context context, String key) {
        prefs(context).edit().remove(key).commit();
    }

    public static void removeSharedPrefs(Context context) {
        // Removes every key in the file, including registration values such as mdn.
        prefs(context).edit().clear().commit();
    }

    /**
     * Monotonic clock in seconds.
     */
    public static double seconds() {
        // nanoTime has no fixed origin, so the value only means something as a difference between
        // two calls.
        return System.nanoTime() / 1e9;
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // %02X prints each byte as two uppercase hex digits, negative bytes included, so a
            // 20-byte SHA-1 digest gives 40 characters.
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    public static String SHA1(String text) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        // The text is hashed as its UTF-8 bytes.
        return hex(md.digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    public static String SHA1(File file) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        // The whole file is read into memory before hashing.
        return hex(md.digest(readAllBytes(file)));
    }

    /**
     * Names are the prefix, the creation time in ms and a sequence, so they sort in creation
     * order. The oldest files go first while the folder holds spool_max_count files or more, or
     * more than spool_max_size KB; 0 sets no limit.
     */
    public static synchronized File createSpoolFile(Context context, String prefix, String suffix, File dir) throws IOException {
        // exists is checked first because mkdirs returns false when the folder is already there.
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("Unable to create " + dir);
        }
        File[] files = dir.listFiles();
        // When the files share one prefix, sorting by name puts the oldest first, because the
        // stamps are zero-padded to equal length.
        Arrays.sort(files);
        int maxCount = readSharedPref(context, "spool_max_count", 0);
        // The limit is stored as an int number of KB and multiplied by 1024L, so the byte count is
        // computed as a long.
        long maxBytes = readSharedPref(context, "spool_max_size", 0) * 1024L;
        long total = 0;
        for (File old : files) {
            total += old.length();
        }
        // Deletes from the oldest while either limit is broken. With maxCount 3 and five files, i
        // runs from 0 to 2 and removes three files, so two remain and the new file makes three.
        // The byte check uses the running total minus what has been deleted.
        for (int i = 0; i < files.length && (maxCount > 0 && files.length - i >= maxCount || maxBytes > 0 && total > maxBytes); i++) {
            total -= files[i].length();
            files[i].delete();
        }
        while (true) {
            // Each stamp is at least one past the last, so two calls at 1000 ms give 1000000 and
            // 1000001; %019d pads them to equal length so names sort in time order.
            lastSpoolStamp = Math.max(lastSpoolStamp + 1, System.currentTimeMillis() * 1000);
            File file = new File(dir, prefix + String.format("%019d", lastSpoolStamp) + suffix);
            // createNewFile fails when the name already exists, and the loop then tries the next
            // stamp.
            if (file.createNewFile()) {
                return file;
            }
        }
    }

    private static byte[] readAllBytes(File file) throws IOException {
        // The stream is closed in finally even when copying fails.
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Reads in 8 KB chunks until the end of the stream; closing both streams is left to the
        // caller.
        byte[] buf = new byte[8192];
        int count;
        while ((count = in.read(buf)) != -1) {
            out.write(buf, 0, count);
        }
    }

    public static String readAllText(File file) throws IOException {
        return new String(readAllBytes(file), StandardCharsets.UTF_8);
    }

    public static String readAllPlainText(File file) {
        try {
            return readAllText(file);
        } catch (IOException e) {
            // Any read failure, a missing file included, becomes null instead of an exception.
            return null;
        }
    }

    public static void writeAllText(File file, String text) throws IOException {
        write(file, text, false);
    }

    private static void write(File file, String text, boolean append) throws IOException {
        // With append true, text goes after the existing content; with false, the file is
        // truncated first.
        OutputStream out = new FileOutputStream(file, append);
        try {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } finally {
            out.close();
        }
    }

    /**
     * Appends the text to the named file in the cache dir.
     */
    public static void writeToFile(Context context, String fileName, String text) {
        try {
            // Failures are only logged, so the caller gets no sign that the append failed.
            write(new File(context.getCacheDir(), fileName), text, true);
        } catch (IOException e) {
            SkyLog.e(TAG, "EXCEPTION: ", e);
        }
    }

    public static void unzip(String zipPath, String destDir) throws IOException {
        ZipFile zip = new ZipFile(zipPath);
        try {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // Entries keep their folder paths below destDir.
                File file = new File(destDir, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // Parent folders are made here because a zip need not list a directory entry
                // before the files inside it.
                file.getParentFile().mkdirs();
                InputStream in = zip.getInputStream(entry);
                OutputStream out = new FileOutputStream(file);
                try {
                    copy(in, out);
                } finally {
                    out.close();
                    in.close();
                }
            }
        } finally {
            // The archive is closed whether or not every entry unpacked.
            zip.close();
        }
    }

    /**
     * Runs the command, through su when asked, and returns its standard output.
     */
    public static String execute(String command, boolean su) throws IOException, InterruptedException {
        // Without su, the command is split on single spaces, so no argument can contain a space;
        // with su, the whole string goes to su -c as one argument.
        String[] args = su ? new String[] {"su", "-c", command} : command.split(" ");
        Process process = new ProcessBuilder(args).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Standard output is read to its end before waitFor; the exit code is not checked and
        // standard error is not returned.
        copy(process.getInputStream(), out);
        process.waitFor();
        return out.toString("UTF-8");
    }

    /**
     * The named image from the cache dir, where the config zip unpacks, else the drawable
     * resource of that name; null when neither exists.
     */
    public static Drawable getDrawable(Context context, String name) {
        if (name == null || name.isEmpty()) {
            return null;
        }
        // Tries the exact name, then the name plus .png, in the cache dir.
        File file = new File(context.getCacheDir(), name);
        if (!file.isFile()) {
            file = new File(context.getCacheDir(), name + ".png");
        }
        if (file.isFile()) {
            return new BitmapDrawable(context.getResources(), BitmapFactory.decodeFile(file.getPath()));
        }
        // The last extension is dropped for the resource name, so "logo.png" looks up the drawable
        // "logo".
        String resName = name.replaceFirst("\\.[^.]*$", "");
        int id = context.getResources().getIdentifier(resName, "drawable", context.getPackageName());
        // getIdentifier returns 0 when no drawable has that name.
        return id == 0 ? null : context.getResources().getDrawable(id);
    }

    public static void setImageViewDrawable(Context context, ImageView imageView, String name) {
        Drawable drawable = getDrawable(context, name);
        // A missing image leaves the view's current drawable in place.
        if (drawable != null) {
            imageView.setImageDrawable(drawable);
        }
    }
}
