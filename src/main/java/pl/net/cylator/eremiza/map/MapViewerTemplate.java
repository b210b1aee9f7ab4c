/*
 * Base fragment that hosts a mapsforge MapView and keeps the last viewed position in a private
 * SharedPreferences file named after the concrete subclass. Subclasses supply the layout, map
 * file, render theme, tile caches and layers, and this template wires them into the fragment
 * lifecycle. The preferences facade must exist before onCreateView reads the saved position from
 * it, which is why it is built in onCreate.
 */
package pl.net.cylator.eremiza.map;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;

import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.MapPosition;
import org.mapsforge.map.android.util.AndroidPreferences;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.datastore.MapDataStore;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.model.IMapViewPosition;
import org.mapsforge.map.model.common.PreferencesFacade;
import org.mapsforge.map.rendertheme.XmlRenderTheme;
import org.mapsforge.map.rendertheme.XmlRenderThemeStyleMenu;

/**
 * Fragment z mapą mapsforge. Kolejność wywołań:
 * onCreate - createSharedPreferences();
 * onCreateView - widok getLayoutId(), mapView = getMapViewId(), odczyt pozycji mapy, createTileCaches(), createLayers(),
 * createControls(widok) (pozycja początkowa z getInitialPosition(), gdy mapa nie ma zapisanej);
 * onPause - zapis pozycji mapy;
 * onDestroyView - destroyControls(), purgeTileCaches(), zniszczenie warstw i mapView.
 */
public abstract class MapViewerTemplate extends Fragment {
    /**
     * Set only from the inflated layout in onCreateView. onPause and onDestroyView use it without
     * a null check, so they assume the view was created.
     */
    protected MapView mapView;
    protected PreferencesFacade preferencesFacade;
    protected XmlRenderThemeStyleMenu renderThemeStyleMenu;

    protected abstract int getLayoutId();

    protected abstract int getMapViewId();

    protected abstract String getMapFileName();

    protected abstract File getMapFileDirectory();

    protected abstract MapDataStore getMapFile();

    protected abstract XmlRenderTheme getRenderTheme();

    protected abstract MapPosition getDefaultInitialPosition();

    protected abstract void createTileCaches();

    protected abstract void createLayers();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        createSharedPreferences();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutId(), container, false);
        mapView = (MapView) view.findViewById(getMapViewId());
        // Loads the saved center and zoom into the model. With nothing saved, createControls finds
        // a center of 0,0 and applies the initial position instead.
        mapView.getModel().init(preferencesFacade);
        createTileCaches();
        createLayers();
        createControls(view);
        return view;
    }

    @Override
    public void onPause() {
        // The model writes center and zoom into the facade, and only facade.save() commits them.
        // Doing both on every pause stores the position even if the view is never torn down
        // normally.
        mapView.getModel().save(preferencesFacade);
        preferencesFacade.save();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        destroyControls();
        purgeTileCaches();
        // nie mapView.destroyAll(): ta niszczy też pamięci kafelków warstw, a te trzyma Operations dla kolejnych map
        for (Layer layer : mapView.getLayerManager().getLayers()) {
            mapView.getLayerManager().getLayers().remove(layer);
            layer.onDestroy();
        }
        mapView.destroy();
        super.onDestroyView();
    }

    protected void createSharedPreferences() {
        // Needs getActivity() to be non-null, so it works only once the fragment is attached. Two
        // subclasses get separate files, while two instances of one subclass share a file.
        preferencesFacade = new AndroidPreferences(getActivity().getSharedPreferences(getPersistableId(), Context.MODE_PRIVATE));
    }

    protected void createControls(View view) {
        IMapViewPosition mapViewPosition = mapView.getModel().mapViewPosition;
        // A center of exactly 0,0 is taken as "nothing saved". A user who really left the map at
        // that point therefore gets the initial position again.
        if (mapViewPosition.getCenter().equals(new LatLong(0, 0))) {
            mapViewPosition.setMapPosition(getInitialPosition());
        }
    }

    protected void destroyControls() {
    }

    protected void purgeTileCaches() {
    }

    /**
     * Pozycja startowa z pliku mapy; bez niej getDefaultInitialPosition(). Brak pliku kończy się wyjątkiem.
     */
    protected MapPosition getInitialPosition() {
        // The store is closed in finally whether reading succeeds or throws. getMapFile must
        // therefore hand out a store the caller may close.
        MapDataStore mapFile = getMapFile();
        try {
            LatLong startPosition = mapFile.startPosition();
            Byte startZoomLevel = mapFile.startZoomLevel();
            // Example: a file with a start position but no start zoom gives that position at zoom
            // 16. A file with no start position falls back to getDefaultInitialPosition even if it
            // names a zoom.
            return (startPosition != null) ? new MapPosition(startPosition, (startZoomLevel != null) ? startZoomLevel : (byte) 16) : getDefaultInitialPosition();
        } finally {
            mapFile.close();
        }
    }

    protected boolean getMapFileExists() {
        // Only checks that the file is present; it neither opens nor validates it.
        return new File(getMapFileDirectory(), getMapFileName()).exists();
    }

    protected String getPersistableId() {
        // The simple class name keys the preferences file, so renaming a subclass loses its saved
        // map position.
        return getClass().getSimpleName();
    }

    protected float getScreenRatio() {
        return 1.0f;
    }
}
