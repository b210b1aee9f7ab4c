/*
 * Shows the newest position fix held by the Operations singleton, with buttons to reverse-geocode
 * it, browse or share saved GPX tracks, and toggle location reporting. The listener is registered
 * with Operations in onActivityCreated and removed in onDestroyView. Each update is posted through
 * a Handler made in onCreate and written into the views looked up in onCreateView. currentGpsData
 * keeps the last fix shown, and both the address button and the background geocoding task read it.
 * The host activity must implement GpsInfoCallbacks, which opens a chosen GPX file on a map, and
 * the dialog field keeps the last dialog shown so it can be dismissed on teardown.
 */
package pl.net.cylator.eremiza;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import pl.net.cylator.eremiza.events.ILocationReceivedListener;
import pl.net.cylator.eremiza.events.LocationEventObject;
import pl.net.cylator.eremiza.framework.Operations;
import pl.net.cylator.eremiza.framework.Utils;
import pl.net.cylator.eremiza.map.GeocoderCylator;
import pl.net.cylator.eremiza.model.enums.BsisKind;

public class GpsInfoFragment extends Fragment {
    /**
     * Last fix passed to fillGpsData, null until the first one arrives; it is also read from the
     * geocoding task's background thread.
     */
    private Location currentGpsData;

    private SharedPreferences prefs;
    private LocationManager locationManager;
    private Handler handler;

    private Button buttonFindAddress;
    private Button buttonGpxRecordings;
    private TextView textViewLatitude;
    private TextView textViewLongitude;
    private TextView textViewSpeed;
    private TextView textViewAltitude;
    private TextView textViewBearing;
    private TextView textViewProvider;
    private TextView textViewAccuracy;
    private TextView textViewGpsTime;
    private Button buttonLocalizationReporting;

    private GpsInfoCallbacks activityCallbacks;

    /**
     * Date and time formats used only by fillGpsData; dateFormat serves only to test whether a fix
     * falls on the current day.
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
    private SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyyyy", Locale.getDefault());
    private SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault());

    /**
     * Holds whichever dialog was shown last, either the GPX list or the geocoding result, so
     * onDestroyView can close it.
     */
    private AlertDialog dialog;

    private ILocationReceivedListener locationReceivedListener = new ILocationReceivedListener() {
        @Override
        public void onLocationReceived(final LocationEventObject e) {
            // Work is posted through handler so view updates run on the thread that created it in
            // onCreate, not on whatever thread Operations uses to notify.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!isAdded()) {
                        // Fragment nieosadzony w Activity lub w trakcie killowania Activity. Zapobiega java.lang.IllegalStateException: Fragment not attached to Activity
                        return;
                    }

                    // Events that carry no location are ignored and the last shown values stay on
                    // screen.
                    if (e.getGpsData() != null) {
                        fillGpsData(e.getGpsData());
                    }
                }
            });
        }
    };

    /**
     * Klasa musi implementować ten interfejs
     */
    public interface GpsInfoCallbacks {
        /**
         * mapType is always passed as null by this fragment.
         */
        void onShowMapFragment(File fileGpx, Integer mapType);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A no-argument Handler binds to the looper of the calling thread, here the thread running
        // the fragment lifecycle.
        handler = new Handler();
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs after onCreateView, so the view fields are already set when the cached fix is
        // shown, the click handlers are attached and the listener is registered.
        super.onActivityCreated(savedInstanceState);

        // jeżeli dane z GPS są już dostępne to je wyświetlamy
        if (Operations.getInstance().getCurrentLocation() != null) {
            fillGpsData(Operations.getInstance().getCurrentLocation());
        }

        setHandlers();

        Operations.getInstance().addLocationReceivedListener(locationReceivedListener);

        // ustawia tekst w przycisku raportowania położenia
        int locRepState = Operations.getInstance().getLocationReportingState();

        // Label chosen from reporting state: with the standby setting on and state 0 it shows
        // standby; states 1 and 3 show the off label; any other case shows on, e.g. setting off
        // and state 0 gives on.
        int resId;
        if (prefs.getBoolean(getString(R.string.STANDBY_POSITION_REPORTING_SETTING), false)
                && locRepState == 0) {
            resId = R.string.localization_reporting_standby;
        } else if (locRepState == 1 || locRepState == 3) {
            resId = R.string.localization_reporting_off;
        } else {
            resId = R.string.localization_reporting_on;
        }

        buttonLocalizationReporting.setText(resId);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement the interface fails at once with a clear message
            // instead of later at the first callback.
            activityCallbacks = (GpsInfoCallbacks) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement GpsInfoCallbacks.");
        }
    }

    @Override
    public void onResume() {
        // Rechecked on every resume so changes to the current user or to LOCALIZE_SETTING made
        // elsewhere take effect; that setting counts as on when it is absent.
        super.onResume();

        // pokazuj przycisk tylko dla użytkowników niebędących pojazdem i tylko jeżeli lokalizowanie zostało włączone
        buttonLocalizationReporting.setVisibility(Operations.getInstance().getCurrentUser() != null
                && Operations.getInstance().getCurrentUser().getBsisKind() != BsisKind.VEHICLE
                && prefs.getBoolean(getString(R.string.LOCALIZE_SETTING), true) ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 9000 is the request code passed to Utils.showDialogGpsDisabled in the reporting handler;
        // recording starts only if GPS is on by the time the user returns, and resultCode is not
        // checked.
        if (requestCode == 9000 && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            Operations.getInstance().startGpxRecording(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gps_info, container, false);

        buttonFindAddress = (Button) view.findViewById(R.id.buttonFindAddress);
        buttonGpxRecordings = (Button) view.findViewById(R.id.buttonGpxRecordings);
        buttonLocalizationReporting = (Button) view.findViewById(R.id.buttonLocalizationReporting);
        textViewLatitude = (TextView) view.findViewById(R.id.textViewLatitude);
        textViewLongitude = (TextView) view.findViewById(R.id.textViewLongitude);
        textViewSpeed = (TextView) view.findViewById(R.id.textViewSpeed);
        textViewAltitude = (TextView) view.findViewById(R.id.textViewAltitude);
        textViewBearing = (TextView) view.findViewById(R.id.textViewBearing);
        textViewProvider = (TextView) view.findViewById(R.id.textViewProvider);
        textViewAccuracy = (TextView) view.findViewById(R.id.textViewAccuracy);
        textViewGpsTime = (TextView) view.findViewById(R.id.textViewGpsTime);

        return view;
    }

    @Override
    public void onDestroyView() {
        // Pairs with the registration in onActivityCreated; without it the singleton would keep
        // calling into this fragment after its views are gone.
        Operations.getInstance().removeLocationReceivedListener(locationReceivedListener);

        // zamknij dialog jeżeli go otwarto
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so a detached fragment cannot call back into the old activity.
        activityCallbacks = null;
    }

    /**
     * Ustawia handlery do kontrolek
     */
    private void setHandlers() {
        buttonFindAddress.setOnClickListener(new ButtonFindAddressOnClickListener());
        buttonGpxRecordings.setOnClickListener(new ButtonGpxRecordingsOnClickListener());
        buttonLocalizationReporting.setOnClickListener(new ButtonLocalizationReportingOnClickListener());
    }

    /**
     * Wypełnia kontrolki danymi z GPS
     *
     * @param gpsData dane położenia do wyświetlenia
     */
    private void fillGpsData(Location gpsData) {
        // Stored for the address button and GeodecodingTask, which act on the last fix shown
        // rather than on a fresh one.
        currentGpsData = gpsData;

        textViewLatitude.setText(Utils.coordinatesDoubleToString(gpsData.getLatitude()));
        textViewLongitude.setText(Utils.coordinatesDoubleToString(gpsData.getLongitude()));
        // Location.getSpeed is in metres per second, so multiplying by 3.6 gives km/h: 12.5 m/s
        // becomes 45.0 km/h.
        textViewSpeed.setText(Double.toString(Utils.round(gpsData.getSpeed() * 3.6d, 2)) + " km/h");
        textViewAltitude.setText(Double.toString(Utils.round(gpsData.getAltitude(), 2)) + " m.n.p.m");
        textViewBearing.setText(Double.toString(Utils.round(gpsData.getBearing(), 2)) + "°");
        // Any provider other than GPS, including null, is labelled as the cellular network.
        textViewProvider.setText(LocationManager.GPS_PROVIDER.equals(gpsData.getProvider()) ? "GPS" : "Sieć komórkowa");
        textViewAccuracy.setText(Float.toString(gpsData.getAccuracy()) + " m");

        // sprawdź czy wiadomość z GPS przyszła dziś czy wcześniej
        if (dateFormat.format(Calendar.getInstance().getTime()).equals(dateFormat.format(new Date(gpsData.getTime())))) {
            textViewGpsTime.setText(timeFormat.format(new Date(gpsData.getTime())));
        } else {
            textViewGpsTime.setText(dateTimeFormat.format(new Date(gpsData.getTime())));
        }

        // pokaż/ukryj buttonFindAddress warunkowo
        if (gpsData.getLatitude() != 0 && gpsData.getLongitude() != 0) {
            if (buttonFindAddress.getVisibility() == View.GONE) {
                buttonFindAddress.setVisibility(View.VISIBLE);
            }
        } else {
            if (buttonFindAddress.getVisibility() == View.VISIBLE) {
                buttonFindAddress.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Handler przycisku - geodekodowanie współrzędnych GPS
     */
    private class ButtonFindAddressOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Repeats the visibility test because the button can be tapped before any fix has been
            // stored.
            if (currentGpsData != null && currentGpsData.getLatitude() != 0 && currentGpsData.getLongitude() != 0) {
                new GeodecodingTask(GpsInfoFragment.this).execute();
            }
        }
    }

    /**
     * Handler przycisku - pokazuj nagrania GPX
     */
    private class ButtonGpxRecordingsOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Matches names ending in ".gpx" with a case-sensitive test, so ".GPX" files are left
            // out.
            final FilenameFilter gpxFilter = new FilenameFilter() {
                @Override
                public boolean accept(File directory, String fileName) {
                    return fileName != null && fileName.endsWith(".gpx");
                }
            };

            // File.listFiles returns null when the directory is missing or cannot be read, which
            // is handled below together with the empty case.
            File[] files = Utils.getGpxDirPath().listFiles(gpxFilter);

            if (files != null && files.length > 0) {
                // odwróć kolejność plików
                final List<File> gpxFiles = Arrays.asList(files);
                // Arrays.asList is backed by the array, so reversing it in place just flips the
                // order listFiles gave.
                Collections.reverse(gpxFiles);

                // Names are added in the same order as gpxFiles, so a list position from the
                // dialog indexes the matching File directly.
                List<String> fileNames = new ArrayList<>();
                for (File gpxFile : gpxFiles) {
                    fileNames.add(gpxFile.getName());
                }

                dialog = new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.pick_gpx)
                        .setItems(fileNames.toArray(new CharSequence[]{}), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // pokaż dany plik
                                activityCallbacks.onShowMapFragment(gpxFiles.get(which), null);
                            }
                        }).setNegativeButton(R.string.cancel, null).create();


                // wyłapuj long kliknięcia
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        // The dialog's ListView only exists once the dialog is shown, so the
                        // long-click listener is attached here, through the field, not in the
                        // builder.
                        if (GpsInfoFragment.this.dialog != null && GpsInfoFragment.this.dialog.getListView() != null) {
                            GpsInfoFragment.this.dialog.getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                                @Override
                                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                                    // udostępnij plik z danej pozycji listy
                                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                                    // The authority string must match a FileProvider declared for
                                    // the app, and the read-permission flag lets the receiving app
                                    // open the content URI.
                                    Uri gpxUri = FileProvider.getUriForFile(getActivity(), "pl.net.cylator.eremiza.provider", gpxFiles.get(position));
                                    sendIntent.putExtra(Intent.EXTRA_STREAM, gpxUri);
                                    sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    sendIntent.setType("application/gpx+xml");
                                    startActivity(Intent.createChooser(sendIntent, "Udostępnij"));

                                    // Returning true consumes the long press so the ordinary item
                                    // click does not also open the map.
                                    return true;
                                }
                            });
                        }
                    }
                });

                dialog.show();
            } else {
                // Shown both when the folder has no .gpx files and when it could not be listed.
                Toast.makeText(getActivity(), "Brak zapisanych tras GPX", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Handler przycisku - włączanie/wyłączanie raportowanie położenia
     */
    private class ButtonLocalizationReportingOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Transitions: standby setting on and state 0 goes to 2; states 1 and 3 go to 0,
            // labelled standby or on by the setting; every other state goes to 1. With the setting
            // off, state 0 becomes 1 and the button then reads off.
            int localizationState = Operations.getInstance().getLocationReportingState();

            int resId;
            int newLocalizationState;
            if (prefs.getBoolean(getString(R.string.STANDBY_POSITION_REPORTING_SETTING), false)
                    && localizationState == 0) {
                resId = R.string.localization_reporting_on;
                newLocalizationState = 2;
            } else if (localizationState == 1 || localizationState == 3) {
                if (prefs.getBoolean(getString(R.string.STANDBY_POSITION_REPORTING_SETTING), false)) {
                    resId = R.string.localization_reporting_standby;
                } else {
                    resId = R.string.localization_reporting_on;
                }
                newLocalizationState = 0;
            } else {
                resId = R.string.localization_reporting_off;
                newLocalizationState = 1;
            }

            Operations.getInstance().setLocationReporting(newLocalizationState, 0, 0);
            buttonLocalizationReporting.setText(resId);

            // With auto-save on, entering state 1 starts GPX recording, or asks to enable GPS with
            // request code 9000 and lets onActivityResult start it; any other new state stops
            // recording.
            if (prefs.getBoolean(getString(R.string.AUTO_SAVE_GPX_SETTING), false)) {
                if (newLocalizationState == 1) {
                    // włączaj nagrywanie GPX tylko jeżeli GPS włączony
                    if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        Operations.getInstance().startGpxRecording(false);
                    } else {
                        Utils.showDialogGpsDisabled(GpsInfoFragment.this, 9000);
                    }
                } else {
                    Operations.getInstance().stopGpxRecording(false);
                }
            }
        }
    }

    /**
     * Task do geodekodowania w tle
     */
    private class GeodecodingTask extends AsyncTask<Object, Void, String> {
        /**
         * The activity is captured when the task is built and the fragment is held weakly, so
         * onPostExecute can check that both still exist before showing anything.
         */
        private final Context context;
        private final WeakReference<Fragment> fragmentWeakRef;

        /**
         * Konstruktor.
         *
         * @param fragment fragment, w którym zostanie pokazany wynik
         */
        public GeodecodingTask(Fragment fragment) {
            context = fragment.getActivity();
            fragmentWeakRef = new WeakReference<>(fragment);
        }

        @Override
        protected String doInBackground(Object... params) {
            // Stays null when no address is found or any exception is thrown; the exception is
            // only logged, and the user sees the not-found message.
            String foundAddress = null;
            try {
                GeocoderCylator gcd = new GeocoderCylator(Operations.getInstance().getCurrentUser());
                // Reads the outer field at run time, so a fix that arrives after the tap is the
                // one geocoded.
                Location location = currentGpsData;
                List<Address> addresses = gcd.getFromLocation(location.getLatitude(), location.getLongitude(), 300);
                if (addresses != null && addresses.size() > 0) {
                    foundAddress = "";
                    for (int i = 0; i <= addresses.get(0).getMaxAddressLineIndex(); i++) {
                        if (i != 0) {
                            foundAddress += ", ";
                        }
                        foundAddress += addresses.get(0).getAddressLine(i);
                    }
                }
            } catch (Exception e) {
                Utils.log(e);
            }

            return foundAddress;
        }

        @Override
        protected void onPostExecute(String result) {
            // Skips the dialog if the activity is gone or the fragment was collected or detached
            // while the lookup ran.
            if (context != null && fragmentWeakRef.get() != null && fragmentWeakRef.get().isAdded()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                // Null and empty results both lead to the not-found message; either dialog is kept
                // in the dialog field so onDestroyView can dismiss it.
                if (!Utils.isStringNullOrEmpty(result)) {
                    builder.setMessage("Znaleziony adres:\n\n" + result);
                    builder.setPositiveButton(R.string.ok, null);
                    dialog = builder.show();
                } else {
                    builder.setMessage("Nie znaleziono pasującego adresu");
                    builder.setPositiveButton(R.string.ok, null);
                    dialog = builder.show();
                }
            }
        }
    }
}
