/*
 * Fetches the configuration zip from the server, unpacks it into the cache directory and reloads
 * ConfigXml, reporting progress to a caller's ResultReceiver. startXmlUpdate sends an intent that
 * onHandleIntent routes to handleActionDownloadZip, which starts a SenderService download and
 * handles every result in an inner receiver. Each step is forwarded through updateProgress, so the
 * caller sees progress codes below 200, then one final code with progress 100.
 */
package net.soldetix.dart.update;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.soldetix.dart.R;
import net.soldetix.dart.data.ConfigXml;
import net.soldetix.dart.server.SenderService;
import net.soldetix.dart.util.IntentServiceCompat;
import net.soldetix.dart.util.SkyLog;
import net.soldetix.dart.util.Util;

public class UpdateService extends IntentServiceCompat {
    private static final String TAG = "UpdateService";

    private static final String ACTION_DOWNLOADZIP = "net.soldetix.dart.update.updateservice.action.DOWNLOADZIP";
    private static final String EXTRA_RECEIVER = "net.soldetix.dart.update.updateservice.extra.RECEIVER";

    public UpdateService() {
        super("UpdateService");
    }

    private void handleActionDownloadZip(final ResultReceiver receiver) {
        // The download lands in the temp file, and the zip is only replaced after a non-empty 200
        // reply, so a failed download leaves the previous zip in place.
        final File tmpFile = new File(this.getCacheDir() + "/dart.tmp");
        final File dstFile = new File(this.getCacheDir() + "/dart.zip");
        String sha1 = null;
        try {
            // When a previous zip exists, its SHA-1 is added to the query, and a 204 reply is then
            // treated as complete without touching any files.
            if (dstFile.exists()) {
                sha1 = Util.SHA1(dstFile);
            }
        } catch (Exception ex) {
            // A hashing failure is only logged, and the request goes out without the sha1
            // parameter.
            SkyLog.e(TAG, "EXCEPTION: ", ex);
        }
        SenderService.startDownload(this,
                "/Config/Configurator.aspx?token=" + SenderService.getToken() + (sha1 != null ? "&sha1=" + sha1 : ""),
                tmpFile,
                new ResultReceiver(null) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        // Codes below 200 are interim progress, with the percentage in the
                        // "progress" extra.
                        if (resultCode < 200) {
                            int progress = resultData.getInt("progress");
                            updateProgress(receiver, resultCode, progress, getString(R.string.splash_get_config));
                            return;
                        } else if (resultCode == 204) {
                            updateProgress(receiver, resultCode, 100, "Config update complete");
                            return;
                        } else if (resultCode == 200 && tmpFile.exists() && tmpFile.length() > 0) {
                            // The old zip is deleted first so that the fresh download can take its
                            // name.
                            if (dstFile.exists()) dstFile.delete();
                            tmpFile.renameTo(dstFile);
                            try {
                                // Entries are checked before unzipping, so an entry that resolves
                                // outside the cache directory throws and falls through to the
                                // failure report.
                                checkZipEntries(dstFile, getCacheDir());
                                Util.unzip(dstFile.toString(), getCacheDir().toString());
                                // The config is reloaded only after the files are extracted, so it
                                // reads the new contents.
                                ConfigXml.getInstance(UpdateService.this).load();
                                updateProgress(receiver, resultCode, 100, "Config update complete");
                                return;
                            } catch (Exception ex) {
                                SkyLog.e(TAG, "EXCEPTION: ", ex);
                            }
                        }
                        // Reached on any other code, on a missing or empty temp file, or after an
                        // exception. The receiver still gets progress 100, and a failed 200 as 500.
                        SkyLog.e(TAG, "Config update failed");
                        updateProgress(receiver, resultCode == 200 ? 500 : resultCode, 100, "Config update failed");
                    }
                });
    }

    /**
     * Resolves each entry name against baseDir canonically and throws on the first entry that
     * lands outside it. With base /c, "a/x.xml" gives /c/a/x.xml and passes, while "../x" gives /x
     * and throws. The added separator also rejects a sibling such as /c2.
     */
    private static void checkZipEntries(File zip, File baseDir) throws IOException {
        String base = baseDir.getCanonicalPath();
        ZipFile zf = new ZipFile(zip);
        try {
            Enumeration<? extends ZipEntry> entries = zf.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String path = new File(baseDir, entry.getName()).getCanonicalPath();
                if (!path.equals(base) && !path.startsWith(base + File.separator)) {
                    throw new IOException("Invalid zip entry: " + entry.getName());
                }
            }
        } finally {
            // The zip is closed in finally, so the file handle is released even when an entry is
            // rejected.
            zf.close();
        }
    }

    /**
     * Public entry point; receiver may be null, since updateProgress skips sending when it is.
     */
    public static void startXmlUpdate(Context context, ResultReceiver receiver)
    {
        Intent intent = new Intent(context, UpdateService.class);
        intent.setAction(ACTION_DOWNLOADZIP);
        intent.putExtra(EXTRA_RECEIVER, receiver);
        startCompatService(context, intent);
    }

    /**
     * Sends the code unchanged, with progress always set and the message added only when non-null.
     */
    private void updateProgress(ResultReceiver receiver, int resultCode, int progress, String message)
    {
        SkyLog.d(TAG, "result code=" + resultCode + " progress=" + progress + " message=" + message);
        if (receiver != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("progress", progress);
            if (message != null) bundle.putString("message", message);
            receiver.send(resultCode, bundle);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_DOWNLOADZIP.equals(action)) {
                // A missing extra yields null, which updateProgress tolerates.
                final ResultReceiver receiver = intent.getParcelableExtra(EXTRA_RECEIVER);
                handleActionDownloadZip(receiver);
            }
        }
    }
}
