/*
 * Base for the app's screens. It wraps each content view in a template that carries an overdue
 * banner, and it restarts at SplashActivity after a long pause. The banner's colour, texts and tap
 * action come from ConfigXml. Its visibility is first taken from a cached preference and then
 * refreshed by an asynchronous "overdue" query, whose answer is cached for the next screen.
 * Subclasses that want no banner must set suppressOverdueBanner before calling setContentView,
 * because the flag is read only there.
 */
package net.soldetix.dart;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.soldetix.dart.data.ConfigXml;
import net.soldetix.dart.server.SenderService;
import net.soldetix.dart.util.SkyLog;
import net.soldetix.dart.util.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseActivity extends AppCompatActivity 
{
    private static final String TAG = "BaseActivity";
    
    /**
     * Preference key that caches the last overdue answer, so a new screen can show the banner
     * before the query returns.
     */
    private static final String overduePref = "BaseActivity.overdue";
    
    protected boolean suppressOverdueBanner = false;
    /**
     * Time of the last onPause in Util.seconds() units; 0 means the activity has not been paused
     * yet.
     */
    private double pauseStart = 0;
    
    /**
     * The receiver has no Handler, so its callback runs on the thread that delivers the result.
     * For that reason the banner change is posted to the UI thread.
     */
    public void checkOverdue()
    {
        // Make a new ResultReceiver
        final ResultReceiver receiver = new ResultReceiver(null) 
        {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) 
            {
                if (resultData == null) { return; }
                try 
                {

                    JSONObject jobj = new JSONObject(resultData.getString("json"));
                    // Every item is scanned. If several are named "Overdue", the last one wins; if
                    // none is, the result is false. Only the value "true", in any letter case,
                    // counts as overdue.
                    JSONArray farray = jobj.getJSONArray("items");
                    boolean overdue = false;
                    for (int i=0; i<farray.length(); i++)
                    {
                        JSONObject item = farray.getJSONObject(i);

                        String name = item.getString("name");
                        
                        if (name.equals("Overdue"))
                        {
                            String sval = item.getString("value");
                            overdue = sval.equalsIgnoreCase("true");
                        }
                    }

                    // Cached before the view is updated, so later screens start from this answer.
                    Util.writeSharedPref(BaseActivity.this, overduePref, overdue);
                    final boolean finalOverdue = overdue;
                    
                    // Update the visibility of the overdue time views
                    runOnUiThread(new Runnable()
                    {
                        public void run() 
                        {
                            showOverdue(finalOverdue);
                        }
                    });
                    
                }
                catch (JSONException e) 
                {
                    // A malformed reply is logged and leaves both the cached value and the banner
                    // unchanged.
                    SkyLog.e(TAG, "EXCEPTION: ", e);
                }
            }    
        };
        
        SenderService.startQuery(this, "overdue", null, receiver);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        
        pauseStart = Util.seconds();
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        
        // Fast-fail if onPause wasn't called before.
        if (pauseStart == 0) { return; }
        
        // Example: paused at 1000 and resumed at 1901 gives 901 > 900, so SplashActivity is
        // started with CLEAR_TOP; a gap of exactly 900 does nothing.
        if (Util.seconds()-pauseStart > 900)
        {
            // Force restart if BaseActivity was paused too long.
            Intent intent = new Intent(this, SplashActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent); 
        }
    }
    
    @Override 
    public void setContentView(int layoutResId)
    {
        // Inflates the layout with no parent and routes it through the View overload, so layouts
        // set by resource id get the banner wrapper too.
        setContentView(((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(layoutResId, null));
    }
    
    @Override
    public void setContentView(View view)
    {
        if (suppressOverdueBanner)
        {
            super.setContentView(view);
            return;
        }

        View wrapper = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.overdue_template, null);

        // setup the overdue bar
        View bannerOverdue = wrapper.findViewById(R.id.bannerOverdue);
        
        ConfigXml configXml = ConfigXml.getInstance(this);

        // Set overdue bar background color
        String color = configXml.getOverdueColor();
        if (color != null && !color.isEmpty())
        {
            // Color.parseColor accepts forms like "#RRGGBB"; a null or empty config colour falls
            // back to red.
            bannerOverdue.setBackgroundColor(Color.parseColor(color));
        }
        else
        {
            bannerOverdue.setBackgroundColor(Color.RED);
        }

        // Set overdue bar text
        final String title = configXml.getOverdueTitle();
        TextView banner = (TextView)bannerOverdue.findViewById(R.id.textViewTitle);
        banner.setText(title);
        
        String overdueExp = configXml.getOverdueSubtitle();
        if (overdueExp == null) { overdueExp = ""; }
        
        banner = (TextView)bannerOverdue.findViewById(R.id.textViewSubTitle);
        banner.setText(overdueExp);

        final String action = configXml.getOverdueAction();
        if (action != null && !action.isEmpty())
        {
            // Set overdue bar onClick handler
            final String expandedAction = ActionHandler.expandMacros(this, action);
            bannerOverdue.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ActionHandler.handleAction(BaseActivity.this, title, expandedAction);
                }
            });
        }

        // replace the placeholder view with the actual view
        View placeholder = wrapper.findViewById(R.id.placeholder);
        ViewGroup parent = (ViewGroup)placeholder.getParent();

        // The supplied view takes the placeholder's position in its parent, which keeps the
        // template's order around it.
        int index = parent.indexOfChild(placeholder);
        
        parent.removeView(placeholder);
        parent.addView(view, index);
        
        // Call setContentView
        super.setContentView(wrapper);

        // This must come after super.setContentView because showOverdue looks up the banner in the
        // activity's window. The cached state shows first, and checkOverdue then corrects it.
        boolean overdue = Util.readSharedPref(this, overduePref, false);
        showOverdue(overdue);
        checkOverdue();

    }

    protected void showOverdue(boolean val)
    {
        View bannerOverdue = findViewById(R.id.bannerOverdue);
        // The banner is absent when suppressOverdueBanner skipped the wrapper, so in that case
        // this does nothing.
        if (bannerOverdue != null)
        {
            bannerOverdue.setVisibility((val) ? View.VISIBLE : View.GONE);
        }
    }
}
