/*
 * Shows the SiS positions passed in the launching intent as a two-line list (name above a
 * description) and returns the tapped row to the caller. All descriptions are measured against one
 * timestamp taken when the screen opens.
 */
package pl.net.cylator.eremiza.map;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.Date;

import pl.net.cylator.eremiza.R;
import pl.net.cylator.eremiza.model.Gps;

/**
 * Lista pozycji SiS z mapy ("sis_position_list", od najbliższej); wybór zwraca "sis_id" - indeks na tej liście.
 */
public class MapSisPositionActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_list);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle("Pozycje SiS");

        ArrayList<Gps> sisPositionList = getIntent().getParcelableArrayListExtra("sis_position_list");
        // One Date is taken before the adapter exists, so every row's description uses the same
        // moment. Rows scrolled into view later still use the time the screen opened, not the time
        // they are drawn.
        final Date currentDate = new Date();

        ListView listView = (ListView) findViewById(R.id.listView);
        listView.setAdapter(new ArrayAdapter<Gps>(this, android.R.layout.simple_list_item_2, android.R.id.text1, sisPositionList) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The base adapter inflates or reuses the row and puts the item's toString into
                // text1. Both lines are overwritten below, so toString never shows.
                View view = super.getView(position, convertView, parent);
                ((TextView) view.findViewById(android.R.id.text1)).setText(getItem(position).getBsisName());
                ((TextView) view.findViewById(android.R.id.text2)).setText(getItem(position).getDescription(currentDate, false));
                return view;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position equals the index in sisPositionList because the adapter shows that
                // list unsorted and unfiltered. The caller can therefore look the entry up in the
                // list it sent.
                setResult(RESULT_OK, new Intent().putExtra("sis_id", position));
                finish();
            }
        });
    }
}
