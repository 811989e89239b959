package net.soldetix.dart;

import android.os.Bundle;

import com.github.barteksc.pdfviewer.PDFView;

import java.io.File;

import net.soldetix.dart.util.SkyLog;

public class PdfActivity extends BaseActivity {
    private static final String TAG = "PdfActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The full-screen theme is set before super.onCreate so that it applies to the window
        // being created.
        setTheme(R.style.AppFullScreenTheme);
        super.onCreate(savedInstanceState);

        final String uri = getIntent().getDataString();

        if (!uri.startsWith("pdf://")) {
            SkyLog.e(TAG, "Action aborted due to invalid uri: " + uri);
            finish();
            return;
        }

        final File file = new File(this.getFilesDir() + "/" + uri.substring(6));

        SkyLog.e(TAG, "Viewing file: " + file.getAbsoluteFile());

        if (!file.exists()) {
            SkyLog.e(TAG, "Action aborted due to missing file " + file.getAbsoluteFile());
            finish();
            return;
        }

        setContentView(R.layout.activity_pdf);

        final PDFView pdfView = (PDFView) findViewById(R.id.pdfView);

        pdfView.fromFile(file.getAbsoluteFile()).load();
    }
}
