/*
 * ArrayAdapter that forces one text size on the TextView with the given id, both in each list row
 * and in each drop-down row. The size is read once in the constructor from a dimension resource,
 * already converted to pixels. setTextSize applies it after the parent adapter has built and bound
 * the row.
 */
package pl.net.cylator.eremiza.framework;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import pl.net.cylator.eremiza.R;

/**
 * ArrayAdapter z rozmiarem tekstu wierszy z zasobu R.dimen.list_item_text_size
 */
public class FontSizeAdapter<T> extends ArrayAdapter<T> {
    private final int textViewResourceId;
    private final float textSize;

    public FontSizeAdapter(Context context, int resource, int textViewResourceId, T[] objects) {
        super(context, resource, textViewResourceId, objects);
        this.textViewResourceId = textViewResourceId;
        textSize = context.getResources().getDimension(R.dimen.list_item_text_size);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return setTextSize(super.getView(position, convertView, parent));
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return setTextSize(super.getDropDownView(position, convertView, parent));
    }

    /**
     * COMPLEX_UNIT_PX is needed because getDimension already returns pixels; the default sp unit
     * would scale the size a second time. A row without a view of textViewResourceId would fail
     * here with a NullPointerException.
     */
    private View setTextSize(View view) {
        ((TextView) view.findViewById(textViewResourceId)).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        return view;
    }
}
