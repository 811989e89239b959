/*
 * Starts the app's screens over the sample config and checks what they show and where a tap leads.
 * Config variants come from rewriting dart.xml with one text replacement, and ConfigXml's cached
 * instance is cleared before a second variant is read. The menu and banner tests settle the host
 * so server answers arrive before views are read. The browse test calls the WebView client
 * directly, and the pause test backdates BaseActivity's pause start.
 */
package net.soldetix.dart;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.github.barteksc.pdfviewer.PDFView;

import java.io.File;
import java.lang.reflect.Field;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import net.soldetix.dart.data.ConfigXml;
import net.soldetix.dart.server.SenderService;
import net.soldetix.dart.test.BatteryActivity;
import net.soldetix.dart.util.Util;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ScreensTest extends AppTest {
    /** The unpacked sample config with one piece of text replaced. */
    private void unpackConfig(String from, String to) throws Exception {
        // Unpacks first so dart.xml exists, then rewrites it in place, replacing every occurrence
        // of the text.
        unpackConfig();
        File dart = new File(app.getCacheDir(), "dart.xml");
        Util.writeAllText(dart, Util.readAllText(dart).replace(from, to));
    }

    @Test
    public void tabsShowOnePagePerTabWithItsIcon() throws Exception {
        unpackConfig();
        TabHost tabs = start(TabActivity.class, null).getTabHost();
        TabHost.TabSpec home = shadowOf(tabs).getSpecByTag("1");
        // The home tab's icon is decoded into a bitmap 50 pixels wide.
        assertEquals(50, ((BitmapDrawable) shadowOf(home).getIndicatorIcon()).getBitmap().getWidth());
        assertEquals("1", shadowOf(home).getContentAsIntent().getStringExtra(PageActivity.EXTRA_ID));
        assertEquals("account", shadowOf(shadowOf(tabs).getSpecByTag("2")).getContentAsIntent().getStringExtra(MenuActivity.EXTRA_ID));
        assertEquals(AboutActivity.class.getName(), shadowOf(shadowOf(tabs).getSpecByTag("3")).getContentAsIntent().getComponent().getClassName());

        set(ConfigXml.class, "instance", null);
        unpackConfig("x=\"about://\"/>", "x=\"news://\"/>");
        tabs = start(TabActivity.class, null).getTabHost();
        assertEquals("account", shadowOf(shadowOf(tabs).getSpecByTag("2")).getContentAsIntent().getStringExtra(MenuActivity.EXTRA_ID));
        assertNull(shadowOf(tabs).getSpecByTag("3"));
    }

    @Test
    public void aPageShowsItsShortcutsAndATapRunsOne() throws Exception {
        unpackConfig();
        PageActivity page = start(PageActivity.class, new Intent().putExtra(PageActivity.EXTRA_ID, "1"));
        GridView grid = page.findViewById(R.id.gridView);
        // Page 1 shows five shortcuts, and tapping the first, Battery, opens BatteryActivity.
        assertEquals(5, grid.getAdapter().getCount());
        View cell = grid.getAdapter().getView(0, null, grid);
        assertEquals("Battery", ((TextView) cell.findViewById(R.id.cell_text)).getText().toString());
        grid.performItemClick(cell, 0, 0);
        assertEquals(BatteryActivity.class.getName(), nextActivity().getComponent().getClassName());
    }

    private LinearLayout menu() throws Exception {
        MenuActivity menu = start(MenuActivity.class, new Intent().putExtra(MenuActivity.EXTRA_ID, "account"));
        // Waits for the menu's server lookups so live values are filled in.
        host.settle(100);
        return menu.findViewById(R.id.linearLayout);
    }

    @Test
    public void aMenuShowsLiveValuesDropsMissingFilesAndRunsATappedItem() throws Exception {
        register();
        // The store item loses its title attribute but still runs its map action from index 2.
        unpackConfig("title=\"Find a store\" ", "");
        LinearLayout items = menu();
        // With the server up there are ten rows, and row 0 shows the balance and plan from the
        // server.
        assertEquals(10, items.getChildCount());
        assertEquals("Balance: $12.50", ((TextView) items.getChildAt(0).findViewWithTag("title")).getText().toString());
        assertEquals("Plan: Unlimited talk and text", ((TextView) items.getChildAt(0).findViewWithTag("description")).getText().toString());
        items.getChildAt(2).performClick();
        assertEquals("geo:0,0?q=store", nextActivity().getDataString());

        // With the guide file present, the server stopped and no token, the rebuilt menu has 12
        // rows and row 0 falls back to "Balance unavailable".
        new File(app.getFilesDir(), "user_guide.pdf").createNewFile();
        host.server.stop();
        SenderService.clearToken();
        items = menu();
        assertEquals(12, items.getChildCount());
        assertEquals("Balance unavailable", ((TextView) items.getChildAt(0).findViewWithTag("title")).getText().toString());
    }

    @Test
    public void aWizardOffersItsOptionsAndNextRunsTheChosenOne() throws Exception {
        unpackConfig();
        WizardActivity wizard = start(WizardActivity.class, null);
        // Opened with no id, the wizard shows "Phone check" with two options and no Previous
        // button.
        assertEquals("Phone check", ((TextView) wizard.findViewById(R.id.text_title)).getText().toString());
        RadioGroup options = wizard.findViewById(R.id.radioGroup);
        assertEquals(2, options.getChildCount());
        assertEquals(View.GONE, wizard.findViewById(R.id.buttonPrevious).getVisibility());
        ((RadioButton) options.getChildAt(0)).setChecked(true);
        wizard.findViewById(R.id.buttonNext).performClick();
        Intent next = nextActivity();
        assertEquals(BatteryActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("test://data", next.getStringExtra(BatteryActivity.EXTRA_NEXT));
    }

    @Test
    public void theOverdueBannerShowsWhenTheServerSaysSoAndATapRunsItsAction() throws Exception {
        // With this mdn, the banner is hidden at first and shows once the host has settled the
        // server's answer.
        Util.writeSharedPref(app, "mdn", "5559876543");
        unpackConfig();
        AboutActivity about = start(AboutActivity.class, null);
        assertEquals(View.GONE, about.findViewById(R.id.bannerOverdue).getVisibility());
        host.settle(100);
        View banner = about.findViewById(R.id.bannerOverdue);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals("Payment overdue", ((TextView) banner.findViewById(R.id.textViewTitle)).getText().toString());
        banner.performClick();
        assertEquals("https:///Plan.aspx", nextActivity().getDataString());
    }

    @Test
    public void aServerPageGetsTheDartApiOnlyOnTheServersOwnPages() throws Exception {
        set(SenderService.class, "token", "T1");
        // The token is set first so DartApi has a value to hand out.
        String web = SenderService.getWebUrl();
        BrowseActivity browse = start(BrowseActivity.class,
                new Intent().setData(Uri.parse("https:///Plan.aspx")).putExtra(BrowseActivity.EXTRA_NEXT, "about://"));
        WebView view = browse.findViewById(R.id.webview);
        ShadowWebView webView = shadowOf(view);
        // The hostless https URL is loaded against the server's web URL.
        assertEquals(web + "/Plan.aspx", webView.getLastLoadedUrl());
        Object api = webView.getJavascriptInterface("DartApi");
        // GetToken gives null until a server page starts loading, gives the token on it, and gives
        // null again once another site starts.
        assertNull(api.getClass().getMethod("GetToken").invoke(api));
        webView.getWebViewClient().onPageStarted(view, web + "/Plan.aspx", null);
        assertEquals("T1", api.getClass().getMethod("GetToken").invoke(api));
        webView.getWebViewClient().onPageStarted(view, "https://other.example/", null);
        assertNull(api.getClass().getMethod("GetToken").invoke(api));

        webView.getWebViewClient().onPageFinished(view, web + "/Plan.aspx");
        assertEquals(View.VISIBLE, browse.findViewById(R.id.wizardBar).getVisibility());
        browse.findViewById(R.id.buttonNext).performClick();
        assertEquals(AboutActivity.class.getName(), nextActivity().getComponent().getClassName());
        // A load error makes the view load error_page_url instead.
        webView.getWebViewClient().onReceivedError(view, -2, "offline", web);
        assertEquals(app.getString(R.string.error_page_url), webView.getLastLoadedUrl());

        // An array lets the anonymous handler record that cancel was called.
        boolean[] cancelled = {false};
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        };
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(getClass().getResourceAsStream("/vendor.pem"));
        // An untrusted certificate from the test resources must make the client cancel the load.
        webView.getWebViewClient().onReceivedSslError(view, handler, new SslError(SslError.SSL_UNTRUSTED, new SslCertificate(cert), web));
        assertTrue(cancelled[0]);
    }

    @Test
    public void aPdfFromTheFilesDirIsShownAndAMissingOneClosesTheScreen() throws Exception {
        new File(app.getFilesDir(), "user_guide.pdf").createNewFile();
        PdfActivity pdf = start(PdfActivity.class, new Intent().setData(Uri.parse("pdf://user_guide.pdf")));
        // With the file in the files dir, the view gets the file name; a missing file finishes the
        // screen at once.
        assertEquals("user_guide.pdf", ((PDFView) pdf.findViewById(R.id.pdfView)).getText().toString());
        assertTrue(start(PdfActivity.class, new Intent().setData(Uri.parse("pdf://missing.pdf"))).isFinishing());
    }

    @Test
    public void aboutShowsTheVersionAndPrivacyUrl() {
        AboutActivity about = start(AboutActivity.class, null);
        assertEquals("Version 1.1.10(83)", ((TextView) about.findViewById(R.id.text_version)).getText().toString());
        assertTrue(((TextView) about.findViewById(R.id.text_copyright)).getText().toString().contains(app.getString(R.string.privacy_url)));
    }

    @Test
    public void aScreenPausedForMoreThan900SecondsRestartsAtTheSplash() throws Exception {
        ActivityController<AboutActivity> about = Robolectric.buildActivity(AboutActivity.class).setup();
        about.pause();
        // pauseStart is private, so reflection backdates it instead of the test waiting.
        Field pauseStart = BaseActivity.class.getDeclaredField("pauseStart");
        pauseStart.setAccessible(true);
        // 899 s ago is within the limit, so resuming starts nothing; 901 s exceeds 900, and
        // resuming restarts at SplashActivity.
        pauseStart.set(about.get(), Util.seconds() - 899);
        about.resume();
        assertNull(nextActivity());
        about.pause();
        pauseStart.set(about.get(), Util.seconds() - 901);
        about.resume();
        assertEquals(SplashActivity.class.getName(), nextActivity().getComponent().getClassName());
    }
}
