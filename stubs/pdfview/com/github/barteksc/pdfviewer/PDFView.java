/*
 * Stand-in for the PDF viewer library's PDFView (com.github.barteksc:android-pdf-viewer), whose
 * renderer needs native pdfium libraries that cannot load here. It renders nothing: load() opens
 * the file and shows its name. Only the members that PdfActivity calls are here.
 */
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class PDFView extends TextView {

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    public class Configurator {
        private final File file;

        Configurator(File file) {
            this.file = file;
        }

        public void load() {
            try (FileInputStream in = new FileInputStream(file)) {
                setText(file.getName());
            } catch (IOException e) {
                setText(e.getMessage());
            }
        }
    }
}
