/*
 * SimpleAdapter that applies one pixel text size to the TextViews among each row's target views,
 * after the parent adapter has bound the row's data. The size comes from a dimension resource and
 * is read once in the constructor.
 */
package pl.net.cylator.eremiza.framework;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import pl.net.cylator.eremiza.R;

/**
 * SimpleAdapter z rozmiarem tekstu pól wiersza z podanego zasobu (domyślnie R.dimen.list_item_text_size)
 */
public class FontSizeListAdapter extends SimpleAdapter {
    private final int[] to;
    private final float textSize;

    public FontSizeListAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
        this(context, data, resource, from, to, R.dimen.list_item_text_size);
    }

    public FontSizeListAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to, int textSizeDimenRes) {
        super(context, data, resource, from, to);
        this.to = to;
        // getDimension returns pixels, which is why getView applies the size with COMPLEX_UNIT_PX.
        textSize = context.getResources().getDimension(textSizeDimenRes);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        for (int id : to) {
            View v = view.findViewById(id);
            // Target ids whose view is missing or is not a TextView are skipped, since instanceof
            // is false for null.
            if (v instanceof TextView)
                ((TextView) v).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }
        return view;
    }
}
