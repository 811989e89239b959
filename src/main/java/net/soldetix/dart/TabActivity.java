package net.soldetix.dart;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TabHost;

import net.soldetix.dart.data.ConfigXml;
import net.soldetix.dart.data.Page;
import net.soldetix.dart.platform.DeviceUtil;
import net.soldetix.dart.test.BatteryActivity;
import net.soldetix.dart.test.CallActivity;
import net.soldetix.dart.test.DataActivity;
import net.soldetix.dart.util.Util;

public class TabActivity extends android.app.TabActivity {
    private static final String TAG = "TabActivity";

    ConfigXml xml;
    TabHost tabHost;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tab);

        xml = ConfigXml.getInstance(this);

        Intent intent;

        tabHost = this.getTabHost();
        // Tabs follow the order of the pages returned by the config.
        for (Page page : xml.getPages()) {
            TabHost.TabSpec spec = tabHost.newTabSpec(page.id);
            intent = null;

            Drawable image = Util.getDrawable(this, page.icon);
            // The icon drawable is cast to BitmapDrawable, so each page icon must resolve to a
            // bitmap image.
            Bitmap bitmap = Bitmap.createScaledBitmap(((BitmapDrawable)image).getBitmap(), 50, 50, false);
            spec.setIndicator("", new BitmapDrawable(getResources(), bitmap));

            // A missing or empty x opens the page's own content by its id.
            if ((page.x == null) || (page.x.isEmpty())) {
                intent = new Intent(this, PageActivity.class);
                intent.putExtra(PageActivity.EXTRA_ID, page.id);
                spec.setContent(intent);
            } else if (page.x.startsWith("menu://")) {
                intent = new Intent(this, MenuActivity.class);
                intent.putExtra(MenuActivity.EXTRA_ID, page.x.substring(7));
                spec.setContent(intent);
            } else if (page.x.startsWith("wizard://")) {
                intent = new Intent(this, WizardActivity.class);
                intent.putExtra(WizardActivity.EXTRA_ID, page.x.substring(9));
                spec.setContent(intent);
            } else if (page.x.startsWith("pdf://")) {
                intent = new Intent(this, PdfActivity.class);
                intent.setData(Uri.parse(page.x));
                spec.setContent(intent);
            } else if ((page.x.startsWith("http://")) || (page.x.startsWith("https://"))) {
                DeviceUtil deviceUtil = new DeviceUtil(this);
                intent = new Intent(this, BrowseActivity.class);
                intent.setData(Uri.parse(page.x));
                // The browser also receives the device's display MDN.
                intent.putExtra(BrowseActivity.EXTRA_MDN, deviceUtil.getDisplayMdn());
                spec.setContent(intent);
            } else if (page.x.equals("test://data")) {
                intent = new Intent(this, DataActivity.class);
                spec.setContent(intent);
            } else if (page.x.equals("test://call")) {
                intent = new Intent(this, CallActivity.class);
                spec.setContent(intent);
            } else if (page.x.equals("test://batt")) {
                intent = new Intent(this, BatteryActivity.class);
                spec.setContent(intent);
            } else if (page.x.equals("about://")) {
                intent = new Intent(this, AboutActivity.class);
                spec.setContent(intent);
            }
            // A page whose x names no screen here gets no tab.
            if (intent != null) tabHost.addTab(spec);
        }
    }
}
