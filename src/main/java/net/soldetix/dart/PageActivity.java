/*
 * Shows a configured page as a grid of shortcut cells. onCreate reads the page id from the intent
 * (default "*"), loads the page from ConfigXml, sets the title and an optional background, and
 * attaches an ImageAdapter. A tap on a cell sends that cell's text and the shortcut's action
 * string to ActionHandler.
 */
package net.soldetix.dart;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import net.soldetix.dart.data.ConfigXml;
import net.soldetix.dart.data.Page;
import net.soldetix.dart.data.Shortcut;
import net.soldetix.dart.util.Util;

public class PageActivity extends AppCompatActivity {
    private static final String TAG = "PageActivity";
    public final static String EXTRA_ID = "net.soldetix.dart.page.extra.ID";

    private Page page;
    private GridView gridView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_page);

        String id = "*";

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String value = extras.getString(EXTRA_ID);
            if (value != null) {
                id = value;
            }
        }

        final ConfigXml configXml = ConfigXml.getInstance(this);
        page = configXml.getPage(id);

        gridView = (GridView) findViewById(R.id.gridView);

        // When the activity is hosted inside a TabActivity, the title is prefixed with the app
        // name and " - ".
        setTitle(getParent() instanceof TabActivity ? getString(R.string.app_name) + " - " + page.title : page.title);

        if (page.background != null && !page.background.isEmpty()) {
            ImageView iv = new ImageView(this);
            // The background name is resolved into a throwaway ImageView only to obtain a drawable
            // for the grid.
            Util.setImageViewDrawable(this, iv, page.background);
            gridView.setBackground(iv.getDrawable());
        }

        gridView.setAdapter(new ImageAdapter(this, page));

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View item, int position, long id) {
                // The clicked position indexes page.shortcuts directly, so this relies on the grid
                // cells being in the same order as that list.
                final Shortcut shortcut = page.shortcuts.get(position);
                TextView tview = (TextView) item.findViewById(R.id.cell_text);
                ActionHandler.handleAction(PageActivity.this, tview.getText().toString(), shortcut.x);
            }
        });
    }
}
