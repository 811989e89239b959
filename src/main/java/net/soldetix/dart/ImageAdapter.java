/*
 * Adapter that renders a Page's shortcuts as cells. The count is the number of shortcuts, and each
 * cell shows the shortcut's first title, with macros expanded, plus its icon.
 */
package net.soldetix.dart;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import net.soldetix.dart.data.Page;
import net.soldetix.dart.data.Shortcut;
import net.soldetix.dart.util.Util;

public class ImageAdapter extends BaseAdapter
{
    private Context context;
    private final Page page;
    
    public ImageAdapter(Context context, Page page)
    {
        this.context = context;
        this.page = page;
    }

    @Override
    public int getCount()
    {
        // Reads the page's list on every call, so the count always reflects the current list size.
        return page.shortcuts.size();
    }

    @Override
    public Object getItem(int position)
    {
        return null;
    }

    @Override
    public long getItemId(int position)
    {
        return 0;
    }

    // inflate a cell for each shortcut of the page
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (convertView == null) 
        {
            // A new cell is inflated only when no recycled view is offered.
            convertView = inflater.inflate(R.layout.cell_template, null);
        }

        // bind every time, recycled cells may hold another shortcut
        Shortcut shortcut = page.shortcuts.get(position);
        
        TextView textView = (TextView)convertView.findViewById(R.id.cell_text);
        // Only the first title entry is shown, so each shortcut needs at least one. Macros such as
        // {MDN} are expanded every time the cell is bound.
        textView.setText(ActionHandler.expandMacros(context, shortcut.title.get(0)));

        ImageView imageView = (ImageView)convertView.findViewById(R.id.cell_image);
        Util.setImageViewDrawable(context, imageView, shortcut.icon);

        return convertView;
    }
}
