/*
 * Builds a vertical list of tappable rows from a menu definition looked up by id in ConfigXml,
 * then fills in live text for rows that carry query templates. onCreate takes the id from the
 * launching intent, defaulting to "*", and calls loadMenu, which clears the container first so
 * each call rebuilds from scratch. Each row holds optional left and right icons, a title and a
 * description, and tapping it hands the title text and the row's action string to ActionHandler.
 * Rows whose title or description has a second delimited part are collected and filled in from one
 * SenderService query, with a third part used when no result data arrives.
 */
package net.soldetix.dart;

import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.soldetix.dart.data.ConfigXml;
import net.soldetix.dart.data.DelimitedString;
import net.soldetix.dart.data.Item;
import net.soldetix.dart.data.Menu;
import net.soldetix.dart.server.SenderService;
import net.soldetix.dart.util.SkyLog;
import net.soldetix.dart.util.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MenuActivity extends BaseActivity {
    private static final String TAG = "MenuActivity";
    /**
     * Intent extra carrying the menu id; when the extra is absent or null, onCreate uses "*".
     */
    public final static String EXTRA_ID = "net.soldetix.dart.menu.extra.ID";

    private String menuId = null;

    private TextView vmBadgeView = null;

    /**
     * Rebuilds the list for the given id. If the menu is not found, the container stays empty
     * after being cleared, the error is logged and no query is sent.
     */
    private void loadMenu(String id) {
        final ConfigXml configXml = ConfigXml.getInstance(this);
        final LinearLayout linearLayout = (LinearLayout) findViewById(R.id.linearLayout);
        linearLayout.removeAllViews();
        final Menu menu = configXml.getMenu(id);
        if (menu == null) {
            SkyLog.e(TAG, "ERROR: MENU " + id + " NOT FOUND");
            return;
        }

        final MenuActivity activity = this;

        // The title is prefixed with a space, and an unset or empty menu title falls back to the
        // app name.
        setTitle(" " + ((menu.title == null || menu.title.isEmpty()) ? getString(R.string.app_name) : menu.title));

        // Pairs a row's delimited text with the TextView that shows it, so the query callback
        // knows which view each template belongs to.
        class QueryContext {
            public final DelimitedString delimitedString;
            public final TextView textView;

            public QueryContext(DelimitedString delimitedString, TextView textView) {
                this.delimitedString = delimitedString;
                this.textView = textView;
            }
        }

        List<QueryContext> queryContexts = new ArrayList<>();

        for (Item item : menu.items) {
            if (item.x != null && item.x.startsWith("file://")) {
                final String absolutePathname = ActionHandler.expandMacros(this, this.getFilesDir() + "/" + item.x.substring(7));
                if (!(new File(absolutePathname).exists())) {
                    SkyLog.e(TAG, "Menu item \"" + ActionHandler.expandMacros(this, item.title.get(0)) + "\" removed due to missing asset " + absolutePathname);
                    continue;
                }
            } else if (item.x != null && item.x.startsWith("pdf://")) {
                final String absolutePathname = ActionHandler.expandMacros(this, this.getFilesDir() + "/" + item.x.substring(6));
                if (!(new File(absolutePathname).exists())) {
                    SkyLog.e(TAG, "Menu item \"" + ActionHandler.expandMacros(this, item.title.get(0)) + "\" removed due to missing asset " + absolutePathname);
                    continue;
                }
            }

            // 14 dp converted to pixels and rounded: at density 2.0 this is 28 + 0.5 truncated to
            // 28, and at 1.5 it is 21 + 0.5 truncated to 21. The value is used for row padding and
            // icon gaps.
            int dp = (int)((getResources().getDisplayMetrics().density * 14.0f) + 0.5f);

            LinearLayout itemLayout = new LinearLayout(this);
            itemLayout.setOrientation(LinearLayout.HORIZONTAL);

            itemLayout.setPadding(dp, dp, dp, dp);

            if (item.background != null) {
                // The background is a drawable resource name resolved at run time, and
                // getIdentifier returns 0 for a name it cannot find.
                itemLayout.setBackgroundResource(getResources().getIdentifier(item.background, "drawable", getPackageName()));
            }

            if (item.icon != null) {
                final FrameLayout layout = new FrameLayout(this);
                layout.setPadding(0, 0, dp, 0);

                ImageView imageView = new ImageView(this);
                Util.setImageViewDrawable(this, imageView, item.icon);
                layout.addView(imageView);

                itemLayout.addView(layout);
            }

            LinearLayout textLayout = new LinearLayout(this);
            textLayout.setOrientation(LinearLayout.VERTICAL);
            // Weight 0.9 lets the text column take the width left between the left and right icon
            // frames.
            textLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.9f));

            // Index 0 of a delimited title or description is the static text, index 1 is a query
            // template, and index 2 is the text shown when the query returns no data.
            if (item.title.get(0) != null) {
                TextView tview = new TextView(this);
                tview.setText(Html.fromHtml(ActionHandler.expandMacros(this, item.title.get(0))));
                // The "title" tag is how the click listener finds this view later.
                tview.setTag("title");
                tview.setTextAppearance(this, R.style.MenuItemTitle);
                textLayout.addView(tview);

                if (item.title.get(1) != null) {
                    // Only titles with a template are queued, and the view shows the static text
                    // until the query result replaces it.
                    queryContexts.add(new QueryContext(item.title, tview));
                }
            }

            // A description view is always added, empty when the description has no first part.
            // Newlines become <br/> because Html.fromHtml collapses raw line breaks.
            TextView tview = new TextView(this);
            tview.setText(Html.fromHtml(ActionHandler.expandMacros(this, ((item.description.get(0) != null) ? item.description.get(0) : "").replace("\n", "<br/>"))));
            tview.setTag("description");
            textLayout.addView(tview);

            itemLayout.addView(textLayout);

            if (item.description.get(1) != null) {
                queryContexts.add(new QueryContext(item.description, tview));
            }

            if (item.ricon != null) {
                final FrameLayout layout = new FrameLayout(this);
                layout.setPadding(dp, 0, 0, 0);

                ImageView imageView = new ImageView(this);
                Util.setImageViewDrawable(this, imageView, item.ricon);

                layout.addView(imageView);

                itemLayout.addView(layout);
            }

            if (item.x != null) {
                // The action string is stored as the row's tag and read back in onClick.
                itemLayout.setTag(item.x);

                itemLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View item) {
                        // An item without a title has no title view.
                        final TextView title = item.findViewWithTag("title");
                        final String titleText = title != null ? title.getText().toString() : "";
                        ActionHandler.handleAction(activity, titleText, (String) item.getTag());
                    }
                });
            }

            linearLayout.addView(itemLayout);
        }

        // With no templated rows, no query is sent.
        if (queryContexts.size() == 0) {
            return;
        }

        // Fixed snapshot of the queued rows, captured by the receiver below.
        final QueryContext[] queryContextArray = queryContexts.toArray(new QueryContext[queryContexts.size()]);

        // A ResultReceiver with a null handler runs onReceiveResult on whichever thread sends the
        // result, so each view update is posted through runOnUiThread. The result code is not
        // examined; only whether resultData is null decides between the fallback text and
        // substitution.
        SenderService.startQuery(this, id, "", new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                // No result: fall back to the third delimited value where one is given
                if (resultData == null) {
                    for (int i = 0; i < queryContextArray.length; ++i) {
                        final QueryContext queryContext = queryContextArray[i];
                        if (queryContextArray[i].delimitedString.get(2) != null) {
                            final String html = queryContext.delimitedString.get(2);
                            final TextView tv = queryContext.textView;
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    tv.setText(Html.fromHtml(html));
                                }
                            });
                        }
                    }
                    return;
                }

                try {
                    // Expects a "json" string whose "items" array holds objects with "name" and
                    // "value". A missing key or bad JSON jumps to the catch, so updates already
                    // posted stay and the remaining views keep their text.
                    JSONObject resultObject = new JSONObject(resultData.getString("json"));
                    final JSONArray jsonResults = resultObject.getJSONArray("items");
                    for (int i = 0; i < queryContextArray.length; ++i) {
                        final QueryContext queryContext = queryContextArray[i];
                        // The template is used as is, without the macro expansion applied to the
                        // static text.
                        String s = queryContext.delimitedString.get(1);
                        // Replace each {name} placeholder with the returned value
                        for (int k = 0; k < jsonResults.length(); ++k) {
                            final JSONObject jsonR = jsonResults.getJSONObject(k);
                            // Example: the template "Left: {bal}" with the item
                            // {"name":"bal","value":"12"} becomes "Left: 12"; placeholders with no
                            // matching name stay literal.
                            s = s.replace("{" + jsonR.getString("name") + "}", jsonR.getString("value"));
                        }
                        final String html = s;
                        final TextView tv = queryContext.textView;
                        runOnUiThread(new Runnable() {
                            public void run() {
                                // Newlines are turned into <br/> after substitution, so newlines
                                // inside returned values also break lines.
                                tv.setText(Html.fromHtml(html.replace("\n", "<br/>")));
                            }
                        });
                    }
                } catch (JSONException e) {
                    SkyLog.e(TAG, "EXCEPTION: ", e);
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);
        // Default menu id, used when the intent carries no EXTRA_ID.
        menuId = "*";

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String value = extras.getString(EXTRA_ID);
            if (value != null) {
                menuId = value;
            }
        }

        loadMenu(menuId);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the activity, and returning false for every key leaves the event
        // unconsumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return false;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
}
