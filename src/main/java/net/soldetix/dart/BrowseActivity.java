package net.soldetix.dart;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.util.HashMap;
import java.util.Locale;

import net.soldetix.dart.platform.DeviceUtil;
import net.soldetix.dart.server.SenderService;
import net.soldetix.dart.util.SkyLog;
import net.soldetix.dart.util.Util;

public class BrowseActivity extends BaseActivity
{
    private static final String TAG = "BrowseActivity";

    public static final String EXTRA_NEXT = "net.soldetix.dart.browseactivity.extra.NEXT";
    public static final String EXTRA_MDN = "net.soldetix.dart.browseactivity.extra.MDN";
    
    private ProgressBar progressBar;
    private WebView webView;
    private String url;
    private String next;
    /**
     * True only for URLs rewritten onto the web URL; it decides the theme, whether the bridge is
     * attached and how back presses are handled.
     */
    private Boolean isDartUrl;
    private String userAgent;
    /**
     * URL of the page that most recently started loading. It is volatile because bridge methods
     * read it from a thread other than the UI thread.
     */
    private volatile String currentUrl;

    private DeviceUtil deviceUtil;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        deviceUtil = new DeviceUtil(this);
        
        Intent intent = getIntent();
        
        url = intent.getDataString();
        next = intent.getStringExtra(EXTRA_NEXT);
        
        if (url.startsWith("http:///"))
        {
            url = url.replace("http://", SenderService.getWebUrl());
            isDartUrl = true;
        }
        else if (url.startsWith("https:///"))
        {
            url = url.replace("https://", SenderService.getWebUrl());
            isDartUrl = true;
        }
        else
        {
            // setTheme has to run before super.onCreate to take effect on the window.
            setTheme(R.style.AppFullScreenTheme);
            isDartUrl = false;
        }
        super.onCreate(savedInstanceState);
        // Login, plan, payment and result pages opt out of the banner. The flag must be set before
        // setContentView reads it.
        if (url.contains("/Login.aspx") || url.contains("/Plan.aspx") || url.contains("/PlanConf.aspx") || url.contains("/PlanPayment.aspx") || url.contains("/PlanReview.aspx") || url.contains("/Result.aspx"))
        {
            this.suppressOverdueBanner = true;
            showOverdue(false);
        }
        setContentView(R.layout.activity_browse);

        progressBar = (ProgressBar)findViewById(R.id.progressBar);
        
        // This language header is sent only with the initial loadUrl below.
        HashMap<String, String> headers = new HashMap<String, String>();
        String lang = Locale.getDefault().getLanguage();
        headers.put("Accept-Language", lang);
        webView = (WebView)findViewById(R.id.webview);
        // The WebView stays hidden until the first onPageFinished, so only the progress bar shows
        // during the first load.
        webView.setVisibility(View.GONE);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient() 
        {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                // Recorded for isDartPage, which gates the token and deregister bridge calls.
                currentUrl = url;
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) 
            {
                super.onPageFinished(view, url);
                SkyLog.i(TAG, "onPageFinished: %s", url);
                
                progressBar.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);

                // get rid of FLAG_NOT_TOUCHABLE
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                
                // Call the javascript handler
                webView.loadUrl("javascript:if(typeof(OnDeviceFinishPageLoad)===typeof(Function))OnDeviceFinishPageLoad();");
                
                if (!getIntent().getBooleanExtra("fullscreen", false))
                {
                    String t = view.getTitle();
                    if (t != null)
                    {
	                    if (t.startsWith("http://") || t.startsWith("https://"))
	                    {
	                        setTitle(getString(R.string.app_name));
	                    }
	                    else
	                    {
	                        setTitle(t);
	                    }
                    }
                }
                
                // The wizard bar appears only when a next action was supplied.
                if (next != null)
                {
                    // show the next button
                    RelativeLayout wizardBar = (RelativeLayout)findViewById(R.id.wizardBar);
                    wizardBar.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                    String description, String failingUrl) 
            {
                SkyLog.e(TAG, "ERROR onReceivedError: %d %s %s", errorCode, description, failingUrl);
                // Any load error replaces the page with the error page URL; from there,
                // onBackPressed closes the screen at once.
                view.stopLoading();
                view.loadUrl(getString(R.string.error_page_url));
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) 
            {
                String issuedTo = error.getCertificate().getIssuedTo().getCName();
                
                if (url.contains("https://app.carrier.example/") && issuedTo.equals("*.vendor.example"))
                {
                    SkyLog.i(TAG, "HostnameVerifier ALLOW "+error.getUrl() + " -> "+issuedTo);
                    handler.proceed();
                    return;
                }
                SkyLog.e(TAG, "WARN onReceivedSslError: %s %s", error.toString(), url);
                handler.cancel();
            }
            
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // We need this flag to prevent user interaction
                // while the page is loading.
                progressBar.setVisibility(View.VISIBLE);
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, 
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                
                // Returning false lets the WebView load the link itself; this callback only adds
                // the loading indicator and the touch block.
                return false;
            }
        });

        // The bridge is attached only for rewritten app URLs. GetToken and Deregister also check
        // the current page through isDartPage.
        if (isDartUrl)
        {
            // add JS address
            webView.addJavascriptInterface(new JavaScriptInterface(this), "DartApi");
        }
        
        SkyLog.i(TAG, "browse="+url);
        
        webView.loadUrl(url, headers);
    }
    
    /**
     * Methods exposed to page script as DartApi. They run off the UI thread, so view changes are
     * posted with runOnUiThread.
     */
    class JavaScriptInterface
    {
        Context context;

        JavaScriptInterface(Context context)
        {
            this.context = context;
        }

        @JavascriptInterface
        public String GetToken()
        {
            SkyLog.d(TAG, "javascript:GetToken()");
            // Returns null unless the current page matches the web URL's host and scheme.
            if (!isDartPage()) { return null; }
            return SenderService.getToken();
        }

        @JavascriptInterface
        public void EnableNext(final boolean val)
        {
            SkyLog.d(TAG, "javascript:EnableNext(%s)", (val) ? "true" : "false");
            runOnUiThread(new Runnable()
            {
                public void run() 
                {
                    Button button = (Button)findViewById(R.id.buttonNext);
                    button.setEnabled(val);
                }
            });
        }

        @JavascriptInterface
        public void Finish()
        {
            SkyLog.d(TAG, "javascript:Finish()");
            runOnUiThread(new Runnable()
            {
                public void run() 
                {
                    finish();
                }
            });
        }

        @JavascriptInterface
        public void GoBack()
        {
            SkyLog.d(TAG, "javascript:GoBack()");
            runOnUiThread(new Runnable()
            {
                public void run() 
                {
                    Back();
                }
            });
        }

        @JavascriptInterface
        public void Deregister(String val)
        {
            SkyLog.d(TAG, "javascript:Deregister()");
            // Ignored unless the current page is an app page; otherwise all shared preferences are
            // removed and the process exits.
            if (!isDartPage()) { return; }
            Util.removeSharedPrefs(context);
            System.exit(0);
        }
    }   

    private boolean isDartPage()
    {
        String pageUrl = currentUrl;
        String webUrl = SenderService.getWebUrl();
        if (pageUrl == null || webUrl == null) { return false; }
        Uri page = Uri.parse(pageUrl);
        Uri base = Uri.parse(webUrl);
        return page.getHost() != null && page.getHost().equalsIgnoreCase(base.getHost())
                && page.getScheme() != null && page.getScheme().equalsIgnoreCase(base.getScheme());
    }

    private void Back()
    {
        SkyLog.v(TAG, "Back()");
        
        // Goes back in history when possible and blocks touches until onPageFinished; with no
        // history left, the activity closes.
        if (webView.canGoBack())
        {
            // disable the touch events while the page is loading.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

            // show the progressBar and goBack()
            progressBar.setVisibility(View.VISIBLE);
            webView.goBack();
        }
        else
        {
            finish();
        }
    }

    @Override
    public void onBackPressed()
    {
        // Skip the event while we're still loading the page
        if (progressBar.getVisibility() == View.VISIBLE) { return; }

        // Handle the event differently if we're on the error page.
        if (getString(R.string.error_page_url).equals(webView.getUrl()))
        {
            // On the error page, back closes the screen instead of returning to the failed URL.
            finish();
        }
        else if (isDartUrl)
        {
            // allow javascript to take over the Back event
            webView.loadUrl("javascript:(typeof(OnDeviceBack)===typeof(Function))?OnDeviceBack():DartApi.GoBack()");
            // Prevent any default handling. Javascript calls Back() to let us know it wants native handling.
        }
        else
        {
            // Pages that are not app pages get plain history navigation.
            Back();
        }
    }

    public void onClickPrevious(View view)
    {
        Back();
    }
    
    /**
     * Runs next through ActionHandler with the title "Next"; does nothing when there is no next
     * action.
     */
    public void onClickNext(View view)
    {
        if (next != null)
        {
            SkyLog.e(TAG, "next=%s", next);
            ActionHandler.handleAction(this, "Next", next);
        }
    }
}
