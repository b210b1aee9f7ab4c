/*
 * Shows the list of hydrants passed in the starting Intent and returns the chosen hydrant's
 * coordinates to the caller. Each row shows the hydrant kind, its diameter and position text when
 * present, and an icon supplied by the hydrant. Tapping a row sets RESULT_OK with the coordinates
 * and closes the activity. No result is set here on any other path.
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

import pl.net.cylator.eremiza.R;
import pl.net.cylator.eremiza.model.HydrantDescription;

/**
 * Lista najbliższych hydrantów ("hydrants"); wybór zwraca jego "latitude" i "longitude".
 */
public class MapNearestHydrantsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_list);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle(R.string.nearby_hydrants);

        // The list is final so the click listener can index into the same list the adapter shows;
        // positions in the two match.
        final ArrayList<HydrantDescription> hydrants = getIntent().getParcelableArrayListExtra("hydrants");

        ListView listView = (ListView) findViewById(R.id.listView);
        listView.setAdapter(new ArrayAdapter<HydrantDescription>(this, android.R.layout.simple_list_item_1, hydrants) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The cast holds because simple_list_item_1 is a single TextView, which
                // super.getView returns.
                TextView view = (TextView) super.getView(position, convertView, parent);
                // Example: a kind with diameter 80 and position text P gives the kind's string
                // form followed by " DN80", then P on a second line. A null diameter or null
                // position drops that part.
                HydrantDescription hydrant = getItem(position);
                // ikona: rodzaj hydrantu, kierunek i odległość
                view.setText(hydrant.getKind() + ((hydrant.getDiameter() != null) ? (" DN" + hydrant.getDiameter()) : (""))
                        + ((hydrant.getPosition() != null) ? ("\n" + hydrant.getPosition()) : ("")));
                view.setCompoundDrawablesWithIntrinsicBounds(hydrant.getIcon(getContext()), null, null, null);
                return view;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The casts make putExtra store doubles whatever numeric type the getters return,
                // so the caller must read both values with getDoubleExtra.
                setResult(RESULT_OK, new Intent()
                        .putExtra("latitude", (double) hydrants.get(position).getLatitude())
                        .putExtra("longitude", (double) hydrants.get(position).getLongitude()));
                finish();
            }
        });
    }
}
