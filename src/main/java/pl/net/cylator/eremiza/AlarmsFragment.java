/*
 * Shows the current user's unit alarms as a list and keeps it current: the first rows come from
 * the local database, more arrive in batches of three from the server or database, and sync
 * messages replace, remove or prepend single alarms. alarmList is the one source of rows; each
 * change to it is followed by reloadAlarmList, which rebuilds a ColorAdapter that reads alarmList
 * back by position, so list index and row position always match. Press-and-hold buttons send
 * alarms through AlarmManager, taps open a detail dialog, and long taps fetch an alarmed-people
 * report in the background. Map buttons either open the host's map fragment or start navigation,
 * with a retry held in the static navigateAlarm. Views are found in onCreateView, wired in
 * onActivityCreated, and the sync and connection listeners live from onActivityCreated until
 * onDestroyView.
 */
package pl.net.cylator.eremiza;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ListFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Pair;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import pl.net.cylator.eremiza.events.ConnectionStateChangedEventObject;
import pl.net.cylator.eremiza.events.IConnectionStateChangedListener;
import pl.net.cylator.eremiza.events.ISyncMessageReceivedListener;
import pl.net.cylator.eremiza.events.SyncMessageEventObject;
import pl.net.cylator.eremiza.framework.AlarmManager;
import pl.net.cylator.eremiza.framework.Connectivity;
import pl.net.cylator.eremiza.framework.DatabaseAdapter;
import pl.net.cylator.eremiza.framework.Operations;
import pl.net.cylator.eremiza.framework.Utils;
import pl.net.cylator.eremiza.model.Alarm;
import pl.net.cylator.eremiza.model.AlarmedPerson;
import pl.net.cylator.eremiza.model.User;
import pl.net.cylator.eremiza.model.enums.AlarmKind;
import pl.net.cylator.eremiza.model.enums.AlarmNotificationStatus;
import pl.net.cylator.eremiza.model.enums.AlarmingMethod;
import pl.net.cylator.eremiza.model.enums.BsisKind;
import pl.net.cylator.eremiza.model.enums.LocationAccuracy;
import pl.net.cylator.eremiza.model.enums.Permission;
import pl.net.cylator.eremiza.model.enums.SyncKind;

/**
 * The hosting context must implement AlarmCallbacks, or onAttach throws ClassCastException;
 * several listeners below are inner classes because they read and write this fragment's fields
 * directly.
 */
public class AlarmsFragment extends ListFragment {

    /**
     * Set in onAttach and cleared in onDetach; the map buttons route through it to show the map
     * fragment.
     */
    private AlarmCallbacks activityCallbacks;
    private LinearLayout layoutAlarmButtons;
    private RelativeLayout layoutAlarm;
    private RelativeLayout layoutCombatAlarm;
    private Button buttonMore;
    private Button buttonAlarm;
    private Button buttonProgressBar;
    private Button buttonCombatAlarm;
    private Button buttonCombatProgressBar;
    /**
     * Created in onCreate, so it posts to the looper of the thread that ran onCreate; the sync
     * listener uses it to apply list changes on that thread.
     */
    private Handler handler;
    private AlarmManager alarmManager;
    /**
     * Holds only the most recently shown dialog (details, progress, report or location warning);
     * onDestroyView dismisses it if it is still showing.
     */
    private AlertDialog dialog;
    /**
     * Rows in display order; the index of an alarm here equals its list position, which
     * ColorAdapter, the item click and the long click all rely on.
     */
    private List<Alarm> alarmList = new ArrayList<>();
    /**
     * Day-month-year then 24-hour time, in the device locale; used for list titles, the detail
     * dialog and the report.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.getDefault());

    /**
     * Static, so it reflects the most recent instance: false from construction and onCreate, true
     * once onCreateView inflates, false again in onDestroyView.
     */
    private static boolean showing;
    /**
     * Static alarm whose navigation could not be started; onActivityResult retries it when the GPS
     * provider is enabled, and a successful start clears it.
     */
    private static Alarm navigateAlarm;

    /**
     * Both flags are read once in onActivityCreated; either one, together with a live connection,
     * makes the alarm button bar visible.
     */
    private boolean hasAlarmAddPermisssion;
    private boolean hasTestAddPermisssion;

    private PowerManager powerManager;
    private LocationManager locationManager;


    /**
     * Reacts only to ALARM, ALARM_STATUS and ALARM_DELIVERY messages; other sync kinds leave the
     * list untouched.
     */
    private ISyncMessageReceivedListener syncMessageReceivedListener = new ISyncMessageReceivedListener() {
        public void onNewSyncMessageReceived(final SyncMessageEventObject e) {

            if (e.getSyncMessage().getSyncKind() == SyncKind.ALARM || e.getSyncMessage().getSyncKind() == SyncKind.ALARM_STATUS || e.getSyncMessage().getSyncKind() == SyncKind.ALARM_DELIVERY) {

                // All list changes are posted to the handler so they run on its thread together
                // with the adapter rebuild.
                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        User user = Operations.getInstance().getCurrentUser();

                        if (user != null) {

                            // Default scroll target; a full reload or a new alarm scrolls to the
                            // top.
                            int position = 0;

                            if (e.getSyncMessage().getAlarm() != null) {

                                // Matching is by alarm id, so an updated copy replaces the old
                                // entry in place and keeps its row, while a deleted one is only
                                // removed.
                                position = getAlarmIndex(e.getSyncMessage().getAlarm());

                                if (position >= 0) {
                                    alarmList.remove(position);
                                    if (!e.getSyncMessage().getAlarm().isDeleted()) {
                                        alarmList.add(position, e.getSyncMessage().getAlarm());
                                    }
                                } else if (!e.getSyncMessage().getAlarm().isDeleted() && e.getSyncMessage().getAlarm().getOuId() == user.getBsisOuId()) {
                                    // A new, non-deleted alarm is prepended only when its unit id
                                    // equals the user's unit; if the alarm is unknown and either
                                    // deleted or from another unit, nothing is added and position
                                    // keeps the -1 from the lookup.
                                    alarmList.add(0, e.getSyncMessage().getAlarm());
                                    position = 0;
                                }
                            } else {
                                // A message without an alarm triggers a full reload of the first
                                // three rows from the database, replacing whatever batches were
                                // loaded; it needs an attached activity for the DatabaseAdapter
                                // context.
                                if (getActivity() != null) {
                                    final DatabaseAdapter dbAdapter = new DatabaseAdapter(getActivity());
                                    alarmList = dbAdapter.getAlarmList(user.getBsisOuId(), 3, 0);
                                    // A first batch smaller than three is taken to mean there is
                                    // nothing more, so More is disabled.
                                    if (alarmList.size() < 3) {
                                        buttonMore.setEnabled(false);
                                    }
                                }
                            }

                            // Rebuilds the adapter from alarmList after every kind of change and
                            // scrolls to the affected row.
                            reloadAlarmList(position);
                        }
                    }
                });
            }
        }
    };

    /**
     * Only the outer button bar follows the connection state; the inner alarm and combat layouts
     * keep the visibility set from the permissions in onActivityCreated.
     */
    private IConnectionStateChangedListener connectionStateChangedListener = new IConnectionStateChangedListener() {
        @Override
        public void onConnectionStateChanged(ConnectionStateChangedEventObject event) {
            layoutAlarmButtons.setVisibility(event.isConnected() && (hasAlarmAddPermisssion || hasTestAddPermisssion) ? View.VISIBLE : View.GONE);
        }
    };

    /**
     * Gives every instance an empty arguments bundle, so getArguments never returns null and a
     * caller can put "alarm" and "user_sub_option_args" into it before onStart reads them.
     */
    public AlarmsFragment() {
        showing = false;
        setArguments(new Bundle());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        showing = false;
        super.onCreate(savedInstanceState);
        // The Handler binds to the current thread's looper; AlarmManager receives this fragment
        // and the same handler.
        handler = new Handler();
        alarmManager = new AlarmManager(this , handler);
        // Services are fetched once; getActivity is available because onCreate runs after
        // onAttach.
        powerManager = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Must run after onCreateView has cached the buttons and the list view exists, since it
        // attaches listeners to them.
        setHandlers();

        // Without a current user the button bar is hidden, alarmList stays the empty list it was
        // initialised with, and reloadAlarmList(0) shows an empty list.
        if (Operations.getInstance().getCurrentUser() != null) {
            hasTestAddPermisssion = Operations.getInstance().getCurrentUser().hasPermission(Permission.ALARM_ADD_TEST);
            hasAlarmAddPermisssion = Operations.getInstance().getCurrentUser().hasPermission(Permission.ALARM_ADD_ALARM);

            final DatabaseAdapter dbAdapter = new DatabaseAdapter(getActivity());
            // Reads the first batch from the local database for the user's unit, passing 3 and
            // offset 0; a result smaller than 3 disables More.
            alarmList = dbAdapter.getAlarmList(Operations.getInstance().getCurrentUser().getBsisOuId(), 3, 0);
            if (alarmList.size() < 3) {
                buttonMore.setEnabled(false);
            }

            layoutAlarmButtons.setVisibility(Operations.getInstance().isConnected() && (hasAlarmAddPermisssion || hasTestAddPermisssion) ? View.VISIBLE : View.GONE);
            // The regular alarm layout follows ALARM_ADD_ALARM and the combat test layout follows
            // ALARM_ADD_TEST, independently of each other.
            layoutAlarm.setVisibility(hasAlarmAddPermisssion ? View.VISIBLE : View.GONE);
            layoutCombatAlarm.setVisibility(hasTestAddPermisssion ? View.VISIBLE : View.GONE);

        } else {
            layoutAlarmButtons.setVisibility(View.GONE);
        }

        reloadAlarmList(0);

        // Listeners are registered only after the list is loaded, so incoming updates apply to a
        // populated alarmList; onDestroyView removes both.
        Operations.getInstance().addSyncMessageReceivedListener(syncMessageReceivedListener);
        Operations.getInstance().addConnectionStateChangedListener(connectionStateChangedListener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only request code 9001 is handled and resultCode is ignored; whether the GPS provider is
        // now enabled decides if the stored navigation is retried.
        if (requestCode == 9001) {

            if (navigateAlarm != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                // The pending alarm is cleared after this single retry whatever
                // navigateWithDirections returns, so it is not retried again.
                Operations.getInstance().navigateWithDirections(this, navigateAlarm.getGeoPos(), false);
                navigateAlarm = null;
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs on every start; the sub-option key is removed once handled so actions do not
        // repeat, but the "alarm" key stays, so the row is selected again each time.
        loadFromArguments(getArguments());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Rethrows with a clearer message when the host does not implement AlarmCallbacks.
            activityCallbacks = (AlarmCallbacks) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement AlarmCallbacks.");
        }
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Marked showing as soon as the view is inflated, before the list is filled.
        showing = true;

        View view = inflater.inflate(R.layout.fragment_alarms, container, false);

        // These cached views are used by setHandlers, the connection listener and the load paths,
        // so nothing may touch them before this method runs.
        buttonMore = (Button) view.findViewById(R.id.buttonMore);
        buttonAlarm = (Button) view.findViewById(R.id.buttonAlarm);
        buttonProgressBar = (Button) view.findViewById(R.id.buttonProgressBar);
        buttonCombatAlarm = (Button) view.findViewById(R.id.buttonCombatAlarm);
        buttonCombatProgressBar = (Button) view.findViewById(R.id.buttonCombatProgressBar);
        layoutAlarm = (RelativeLayout) view.findViewById(R.id.layoutAlarm);
        layoutCombatAlarm = (RelativeLayout) view.findViewById(R.id.layoutCombatAlarm);
        layoutAlarmButtons = (LinearLayout) view.findViewById(R.id.layoutAlarmButtons);

        return view;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        // The themed wrapper makes both the inflated layout and the dialog use the dialog style.
        ContextThemeWrapper ctw = new ContextThemeWrapper(getActivity(), R.style.AppTheme_Dialog);
        LayoutInflater li = LayoutInflater.from(ctw);
        final View view = li.inflate(R.layout.dialog_alarm_view, new LinearLayout(ctw));

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ctw)
                .setView(view);

        TextView textViewDateAndTime = (TextView) view.findViewById(R.id.textViewDateAndTime);
        TextView textViewAddress = (TextView) view.findViewById(R.id.textViewAddress);
        TextView textViewKind = (TextView) view.findViewById(R.id.textViewKind);
        TextView textViewDescription = (TextView) view.findViewById(R.id.textViewDescription);
        TextView textViewDelivered = (TextView) view.findViewById(R.id.textViewDelivered);
        TextView textViewConfirmed = (TextView) view.findViewById(R.id.textViewConfirmed);
        TextView textViewDeclined = (TextView) view.findViewById(R.id.textViewDeclined);
        TextView textViewDriversCatB = (TextView) view.findViewById(R.id.textViewDriversCatB);
        TextView textViewDriversCatC = (TextView) view.findViewById(R.id.textViewDriversCatC);
        TextView textViewFirstAid = (TextView) view.findViewById(R.id.textViewFirstAid);
        TextView textViewDispatchedBsis = (TextView) view.findViewById(R.id.textViewDispatchedBsis);
        ImageView imageViewCommanders = (ImageView) view.findViewById(R.id.imageViewCommanders);
        TableRow tableRowDriversCatB = (TableRow) view.findViewById(R.id.tableRowDriversCatB);
        TableRow tableRowDriversCatC = (TableRow) view.findViewById(R.id.tableRowDriversCatC);

        Alarm alarm = alarmList.get(position);

        textViewDateAndTime.setText(sdf.format(alarm.getAquired()));
        textViewDelivered.setText(Integer.toString(alarm.getDelivered()));
        textViewConfirmed.setText(Integer.toString(alarm.getConfirmed()));
        textViewDeclined.setText(Integer.toString(alarm.getDeclined()));
        textViewFirstAid.setText(Integer.toString(alarm.getFirstAid()));
        imageViewCommanders.setImageResource(alarm.getCommanders() > 0 ? R.drawable.apply : R.drawable.error);

        // The total driver count includes category C drivers: drivers 4 and catC 4 shows only the
        // C row with 4; catC 0 shows only the B row with 4; drivers 5 and catC 2 shows B 3 and C
        // 2. With both zero the first test wins and the C row shows 0.
        if (alarm.getDrivers() == alarm.getDriversCatC()) {
            tableRowDriversCatB.setVisibility(View.GONE);
            tableRowDriversCatC.setVisibility(View.VISIBLE);
            textViewDriversCatC.setText(Integer.toString(alarm.getDriversCatC()));
        } else if (alarm.getDriversCatC() == 0) {
            tableRowDriversCatC.setVisibility(View.GONE);
            tableRowDriversCatB.setVisibility(View.VISIBLE);
            textViewDriversCatB.setText(Integer.toString(alarm.getDrivers()));
        } else {
            tableRowDriversCatC.setVisibility(View.VISIBLE);
            tableRowDriversCatB.setVisibility(View.VISIBLE);
            textViewDriversCatC.setText(Integer.toString(alarm.getDriversCatC()));
            textViewDriversCatB.setText(Integer.toString(alarm.getDrivers() - alarm.getDriversCatC()));
        }

        // Empty values hide their view instead of showing a blank line; description and dispatched
        // unit also hide their header views.
        if (!Utils.isStringNullOrEmpty(alarm.getAddressNewLine())) {
            textViewAddress.setText(alarm.getAddressNewLine());
        } else {
            textViewAddress.setVisibility(View.GONE);
        }

        if (!Utils.isStringNullOrEmpty(alarm.getSubKindShortcut())) {
            textViewKind.setText(alarm.getSubKindShortcut());
        } else {
            textViewKind.setVisibility(View.GONE);
        }

        // The description appears only when a user is logged in, holds SHOW_DESCRIPTION and the
        // text is non-empty.
        if (Operations.getInstance().getCurrentUser()!= null && Operations.getInstance().getCurrentUser().hasPermission(Permission.SHOW_DESCRIPTION) && !Utils.isStringNullOrEmpty(alarm.getDescription())) {
            textViewDescription.setText(alarm.getDescription());
        } else {
            textViewDescription.setVisibility(View.GONE);
            view.findViewById(R.id.textViewDescriptionHeader).setVisibility(View.GONE);
        }

        if (!Utils.isStringNullOrEmpty(alarm.getDispatchedBsisName())) {
            textViewDispatchedBsis.setText(alarm.getDispatchedBsisName());
        } else {
            textViewDispatchedBsis.setVisibility(View.GONE);
            view.findViewById(R.id.textViewDispatchedBsisHeader).setVisibility(View.GONE);
        }

        // Stored in the shared dialog field so onDestroyView can dismiss it.
        dialog = alertDialogBuilder.create();
        dialog.show();
    }

    @Override
    public void onDestroyView() {
        // Removing the listeners here stops later events from touching the views of the destroyed
        // layout; the AlarmManager dialog and the last own dialog are dismissed before the view
        // goes.
        showing = false;
        Operations.getInstance().removeSyncMessageReceivedListener(syncMessageReceivedListener);
        Operations.getInstance().removeConnectionStateChangedListener(connectionStateChangedListener);
        alarmManager.dismissDialog();

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After detach the callbacks are gone; the map warning dialog checks for null before using
        // them.
        activityCallbacks = null;
    }

    // Must be implemented by the activity hosting this fragment.
    public interface AlarmCallbacks {
        void onShowAlarm(Alarm alarm, Integer tabOnReturn);
        /**
         * This fragment always passes null as tabOnReturn.
         */
        void onShowMapFragment(Alarm alarm, Integer tabOnReturn);
    }

    /**
     * Static, so any caller can ask whether an instance currently has its view created.
     */
    public static boolean isShowing() { return showing; }

    /**
     * Reads a parcelable "alarm" and an optional int "user_sub_option_args": 2 sends CONFIRMED, 3
     * sends DECLINED, 4 starts navigation, any other value is dropped. Each handled key is removed
     * so a later onStart does not repeat the action; the one case that keeps it is 4 while the
     * screen is off, which retries on the next start. A null alarm, null id or missing
     * alarmManager drops the key without acting.
     */
    public void loadFromArguments(Bundle args) {

        if (args != null && args.containsKey("alarm")) {

            Alarm alarm = args.getParcelable("alarm");

            if (args.containsKey("user_sub_option_args")) {

                if (alarm != null && alarm.getId() != null && alarmManager != null) {

                    if (args.getInt("user_sub_option_args") == 2) {
                        alarmManager.sendAlarmStatus(alarm, AlarmNotificationStatus.CONFIRMED);
                        args.remove("user_sub_option_args");
                    } else if (args.getInt("user_sub_option_args") == 3) {
                        alarmManager.sendAlarmStatus(alarm, AlarmNotificationStatus.DECLINED);
                        args.remove("user_sub_option_args");
                    } else if (args.getInt("user_sub_option_args") == 4) {

                        // Navigation starts only on an interactive screen; otherwise the key is
                        // left in place for the next onStart.
                        if (powerManager.isInteractive()) {

                            // LOCALITY, STREET and NEAREST_ADDRESS_POINT mean the coordinate is
                            // approximate, so a warning naming the accuracy is shown first and
                            // navigation starts only on OK.
                            if (alarm.getLocAccuracy() == LocationAccuracy.LOCALITY || alarm.getLocAccuracy() == LocationAccuracy.STREET || alarm.getLocAccuracy() == LocationAccuracy.NEAREST_ADDRESS_POINT) {

                                String message = "Współrzędna może nie wskazywać dokładnego miejsca zdarzenia. Jest przybliżona z dokładnością do: " + alarm.getLocAccuracy().toString();

                                dialog = new AlertDialog.Builder(getActivity())
                                        .setTitle(R.string.location_warning)
                                        .setMessage(message)
                                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                                        {
                                            public void onClick(DialogInterface dialog, int id) {

                                                // A false return stores the alarm for the retry in
                                                // onActivityResult; true clears any earlier pending
                                                // alarm.
                                                if (!Operations.getInstance().navigateWithDirections(AlarmsFragment.this, alarm.getGeoPos(), true)) {
                                                    navigateAlarm = alarm;
                                                } else {
                                                    navigateAlarm = null;
                                                }
                                            }
                                        })
                                        .show();

                            } else if (!Operations.getInstance().navigateWithDirections(this, alarm.getGeoPos(), true)) {
                                navigateAlarm = alarm;
                            } else {
                                navigateAlarm = null;
                            }

                            // The key is removed even while the warning dialog is still open, so
                            // leaving that dialog without OK does not bring the action back.
                            args.remove("user_sub_option_args");
                        }

                    } else {
                        args.remove("user_sub_option_args");
                    }

                } else {
                    args.remove("user_sub_option_args");
                }
            }

            // After any action the alarm's row is selected if it is in the loaded batches;
            // setSelection needs the content view, hence the getView check.
            int rowIndex = getAlarmIndex(alarm);

            if (rowIndex >= 0 && getView() != null) {
                setSelection(rowIndex);
            }
        }
    }


    /**
     * Long press for the alarmed-people report is attached only when the user holds ALARM_REPORT;
     * otherwise long presses do nothing special.
     */
    private void setHandlers() {
        buttonMore.setOnClickListener(new ButtonMoreOnClickListener());
        buttonAlarm.setOnTouchListener(new ButtonAlarmOnTouchListener());
        buttonCombatAlarm.setOnTouchListener(new ButtonCombatAlarmOnTouchListener());

        if (Operations.getInstance().getCurrentUser() != null && Operations.getInstance().getCurrentUser().hasPermission(Permission.ALARM_REPORT)) {
            getListView().setOnItemLongClickListener(new ListViewOnItemLongClickListener());
        }
    }

    /**
     * Loads the next batch: online through GetAlarmsTask with a progress dialog, offline straight
     * from the database with the same count and offset.
     */
    private class ButtonMoreOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {

            if (Connectivity.isConnected(getActivity())) {

                dialog = new ProgressDialog(getActivity());
                dialog.setTitle("Ładowanie");
                dialog.setMessage("Trwa ładowanie listy alarmów...");
                dialog.show();

                // params[0] is 3 and params[1] is the current list size, which GetAlarmsTask
                // passes to the server list request.
                new GetAlarmsTask(AlarmsFragment.this, dialog).execute(3, alarmList.size());

            } else if (Operations.getInstance().getCurrentUser() != null) {

                final DatabaseAdapter dbAdapter = new DatabaseAdapter(getActivity());
                // Offline example: with 3 rows shown and 2 returned, they are appended at indexes
                // 3 and 4, reloadAlarmList(3) scrolls to the first new row, and More is disabled
                // because 2 is below 3.
                List<Alarm> list = dbAdapter.getAlarmList(Operations.getInstance().getCurrentUser().getBsisOuId(), 3, alarmList.size());
                if (list.size() > 0) {
                    alarmList.addAll(list);
                    reloadAlarmList(alarmList.size() - list.size());
                    if (list.size() < 3) {
                        buttonMore.setEnabled(false);
                    }
                } else {
                    // An empty batch shows a "no more alarms" toast and disables More.
                    Toast.makeText(getActivity(), "Brak kolejnych alarmów", Toast.LENGTH_LONG).show();
                    buttonMore.setEnabled(false);
                }
            }
        }
    }

    /**
     * Pressing starts the hold-to-send animation; release or cancel stops and hides the progress
     * bar. Returning false leaves the button's normal touch handling in place.
     */
    private class ButtonAlarmOnTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            switch(event.getAction()) {

                case MotionEvent.ACTION_DOWN:
                    startAnimationPopOut(AlarmKind.MOBILE);
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    buttonProgressBar.clearAnimation();
                    buttonProgressBar.setVisibility(View.INVISIBLE);
                    break;

                default:
                    break;
            }

            return false;
        }

    }

    /**
     * Same hold-to-send behaviour as the regular button, but for combat test alarms and their own
     * progress bar.
     */
    private class ButtonCombatAlarmOnTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            switch(event.getAction()) {

                case MotionEvent.ACTION_DOWN:
                    startAnimationPopOut(AlarmKind.COMBAT_TEST);
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    buttonCombatProgressBar.clearAnimation();
                    buttonCombatProgressBar.setVisibility(View.INVISIBLE);
                    break;

                default:
                    break;
            }

            return false;
        }

    }


    /**
     * Sends an alarm only when the progress animation runs its full length. The start time is
     * taken when the animation starts, and at the end the alarm is sent only if at least the
     * animation's duration has passed, so an animation that ends early does not send.
     */
    private void startAnimationPopOut(final AlarmKind alarmKind) {

        Animation animationProgress = AnimationUtils.loadAnimation(this.getActivity(), R.anim.progress);

        animationProgress.setAnimationListener(new Animation.AnimationListener() {

            private long tapStart;

            @Override
            public void onAnimationStart(Animation animation) {
                tapStart = System.currentTimeMillis();
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Example: started at time t with duration D, sending needs the end callback at t
                // + D or later; an end reported sooner leaves the progress bar as it is and sends
                // nothing.
                if (tapStart + animation.getDuration() <= System.currentTimeMillis()) {

                    if (alarmKind != AlarmKind.COMBAT_TEST) {
                        buttonProgressBar.setVisibility(View.INVISIBLE);
                    } else {
                        buttonCombatProgressBar.setVisibility(View.INVISIBLE);
                    }
                    alarmManager.sendAlarm(true, alarmKind, null);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });


        // Any kind other than COMBAT_TEST uses the regular progress bar, matching the choice in
        // onAnimationEnd.
        if (alarmKind != AlarmKind.COMBAT_TEST) {
            buttonProgressBar.setVisibility(View.VISIBLE);
            buttonProgressBar.startAnimation(animationProgress);
        } else {
            buttonCombatProgressBar.setVisibility(View.VISIBLE);
            buttonCombatProgressBar.startAnimation(animationProgress);
        }
    }

    /**
     * Rebuilds the row maps and a fresh ColorAdapter from alarmList on every call, then scrolls to
     * position. Without an attached activity nothing happens; without a view the adapter is set
     * but no selection is made.
     */
    private void reloadAlarmList(int position) {

        Activity activity = getActivity();

        if (activity != null) {

            List<Map<String, Object>> list = new ArrayList<>();

            for (Alarm alarm : alarmList) {
                addItem(list, alarm);
            }

            // Keys map in order to view ids, for example "delivered" to textDelivered;
            // SimpleAdapter shows the integer counts in the text views as their string form.
            SimpleAdapter simpleAdapter = new ColorAdapter(
                    activity, list, R.layout.alarm_list_item,
                    new String[] {"title", "info1", "info2", "delivered", "confirmed", "driversCatB", "driversCatC", "firstAid"},
                    new int[] {R.id.textTitle, R.id.textInfo1, R.id.textInfo2, R.id.textDelivered, R.id.textConfirmed, R.id.textDriversCatB, R.id.textDriversCatC, R.id.textFirstAid});

            setListAdapter(simpleAdapter);

            if (getView() != null) {
                setSelection(position);
            }
        }
    }

    /**
     * Builds one row map. The title is the acquired time with the sub-kind shortcut in brackets
     * when present. info2 is the address followed by the time cost on a new line, but the time
     * cost is added only while the alarm has not expired and the string is non-empty; with no
     * address info2 is blank. driversCatB is drivers minus catC, so 5 and 2 give 3.
     */
    private void addItem(List<Map<String, Object>> data, Alarm alarm) {

        String timeCost;
        Map<String, Object> datum = new HashMap<>();

        String subKindShortcut = alarm.getSubKindShortcut();

        if (!Utils.isStringNullOrEmpty(subKindShortcut)) {
            datum.put("title", sdf.format(alarm.getAquired()) + " (" + subKindShortcut + ")");
        } else {
            datum.put("title", sdf.format(alarm.getAquired()));
        }

        if (!Utils.isStringNullOrEmpty(alarm.getTimeCostString()) && alarm.getExpiration().getTime() > System.currentTimeMillis()) {
            timeCost = "\n" + alarm.getTimeCostString();
        } else {
            timeCost = "";
        }

        String address = alarm.getAddress();
        if (!Utils.isStringNullOrEmpty(address)) {
            datum.put("info1", alarm.getBsisName());
            datum.put("info2", address + timeCost);
        } else {
            datum.put("info1", alarm.getBsisName());
            datum.put("info2", "");
        }

        datum.put("delivered", alarm.getDelivered());
        datum.put("confirmed", alarm.getConfirmed());
        datum.put("driversCatB", alarm.getDrivers() - alarm.getDriversCatC());
        datum.put("driversCatC", alarm.getDriversCatC());
        datum.put("firstAid", alarm.getFirstAid());

        data.add(datum);
    }

    /**
     * Linear search by id using Utils.equals; returns the first match, or -1 for a null alarm or
     * an id not in the list.
     */
    private int getAlarmIndex(Alarm alarm) {

        if (alarm != null && alarmList != null) {
            for (int i=0; i < alarmList.size(); i++) {
                if (Utils.equals(alarmList.get(i).getId(), alarm.getId())) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Fetches the alarmed-people report off the main thread and shows it in a dialog. The context
     * is taken at construction and the fragment is held weakly; when the fragment is gone or no
     * longer added, the result is ignored.
     */
    private class GetAlarmedPeopleTask extends AsyncTask<Long, Void, List<AlarmedPerson>> {

        private final Context context;
        private final WeakReference<Fragment> fragmentWeakRef;
        private final AlertDialog busyDialog;

        public GetAlarmedPeopleTask(Fragment fragment, AlertDialog busyDialog) {
            this.context = fragment.getActivity();
            this.busyDialog = busyDialog;
            this.fragmentWeakRef = new WeakReference<>(fragment);
        }

        @Override
        protected List<AlarmedPerson> doInBackground(Long... params) {

            // A null id yields a null result, which skips the report dialog and only dismisses the
            // busy dialog.
            if (params[0] != null) {
                return Operations.getInstance().getAlarmedPersonList(params[0]);
            } else {
                return null;
            }
        }


        @Override
        protected void onPostExecute(final List<AlarmedPerson> result) {
            if(context == null || fragmentWeakRef.get() == null || !fragmentWeakRef.get().isAdded()){
                return;
            }

            if (result != null && result.size() > 0) {

                ContextThemeWrapper ctw = new ContextThemeWrapper(context, R.style.AppTheme_Dialog);

                List<Map<String, Object>> listData = new ArrayList<>();

                for (AlarmedPerson person : result) {

                    Map<String, Object> dataObject = new HashMap<>();

                    String bsisName = person.getBsisName();

                    // Appends a marker to the name: driver and commander "(KD)", commander only
                    // "(D)", driver only "(K)".
                    if (person.isDriver() && person.isCommander()) {
                        bsisName += " (KD)";
                    } else if (person.isCommander()) {
                        bsisName += " (D)";
                    } else if (person.isDriver()) {
                        bsisName += " (K)";
                    }

                    dataObject.put("name", bsisName);
                    dataObject.put("status", person.getStatus());
                    // Marks people with alarm method NONE and no mobile delivery value; the
                    // adapter shows the SMS icon for them when their status is DELIVERED.
                    dataObject.put("is_sms", person.getAlarmMethod() == AlarmingMethod.NONE && person.getMobileDelivered() == null);

                    // The second line shows the acquired time, prefixed with a delivered label for
                    // DELIVERED; without it, a call time gives the no-reaction text and otherwise
                    // the not-delivered text.
                    if (person.getAquired() != null) {
                        dataObject.put("aquired", (person.getStatus() == AlarmNotificationStatus.DELIVERED ? "Dostarczono: " : "") + sdf.format(person.getAquired()));
                    } else if (person.getCallTime() != null) {
                        dataObject.put("aquired", "Brak reakcji / odrzucenie");
                    } else {
                        dataObject.put("aquired", "Niedostarczono");
                    }

                    listData.add(dataObject);
                }

                // Only name and aquired are bound to text; status and is_sms stay in the maps for
                // the adapter's icon choice.
                AlarmedPeopleListAdapter adapterList = new AlarmedPeopleListAdapter(
                        context, listData, R.layout.alarmed_person_list_item,
                        new String[]{"name", "aquired"},
                        new int[]{R.id.textTitle, R.id.textInfo});

                // Passing a null click listener means tapping a row does nothing; the dialog goes
                // into the shared field so onDestroyView can dismiss it.
                dialog = new AlertDialog.Builder(ctw)
                        .setAdapter(adapterList, null)
                        .setTitle(R.string.alarmed_people_report)
                        .show();
            }

            if (busyDialog != null && busyDialog.isShowing()) {
                busyDialog.dismiss();
            }
        }

        /**
         * Keeps its own reference to the row maps so getView can read the unbound keys status and
         * is_sms.
         */
        private class AlarmedPeopleListAdapter extends SimpleAdapter {

            private Drawable smsIcon;
            private Drawable notifiedIcon;
            private Drawable declinedIcon;
            private Drawable confirmedIcon;
            private List<? extends Map<String, ?>> data;

            public AlarmedPeopleListAdapter(Context context,
                List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
                super(context, data, resource, from, to);

                this.data = data;

                smsIcon = ContextCompat.getDrawable(context, R.drawable.sms);
                notifiedIcon = ContextCompat.getDrawable(context, R.drawable.question);
                declinedIcon = ContextCompat.getDrawable(context, R.drawable.error);
                confirmedIcon = ContextCompat.getDrawable(context, R.drawable.apply);
            }

            public View getView(int position, View convertView, ViewGroup parent) {

                View view = super.getView(position, convertView, parent);

                boolean sms = (boolean)data.get(position).get("is_sms");
                AlarmNotificationStatus status = (AlarmNotificationStatus)data.get(position).get("status");

                // Icon choice: CONFIRMED gives the apply icon, DECLINED the error icon, DELIVERED
                // the SMS icon when is_sms and the question icon otherwise; null or any other
                // status keeps the question icon.
                Drawable d = notifiedIcon;
                if (status != null) {
                    switch (status) {
                        case CONFIRMED:
                            d = confirmedIcon;
                            break;
                        case DECLINED:
                            d = declinedIcon;
                            break;
                        case DELIVERED:
                            d = sms ? smsIcon : notifiedIcon;
                            break;
                        default:
                            break;
                    }
                }

                TextView textTiltle = (TextView) view.findViewById(R.id.textTitle);
                textTiltle.setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);

                TextView textInfo = (TextView) view.findViewById(R.id.textInfo);
                // Every row built in onPostExecute sets aquired, so for those rows this line stays
                // visible.
                textInfo.setVisibility(data.get(position).get("aquired") != null ? View.VISIBLE : View.GONE);

                return view;
            }

        }
    }


    /**
     * Fetches the next batch from the server, stores valid alarms locally, and hands back the
     * displayable alarms together with the raw count before filtering. The raw count decides the
     * end of the list: 3 returned with one deleted appends 2 rows and keeps More enabled.
     */
    private class GetAlarmsTask extends AsyncTask<Integer, Void, Pair<List<Alarm>, Integer>> {

        private final Context context;
        private final WeakReference<Fragment> fragmentWeakRef;
        private final AlertDialog busyDialog;

        public GetAlarmsTask(Fragment fragment, AlertDialog busyDialog) {
            this.context = fragment.getActivity();
            this.busyDialog = busyDialog;
            this.fragmentWeakRef = new WeakReference<>(fragment);
        }

        @Override
        protected Pair<List<Alarm>, Integer> doInBackground(Integer... params) {

            // Created with the context taken at construction, since this runs on a background
            // thread.
            final DatabaseAdapter dbAdapter = new DatabaseAdapter(context);

            List<Alarm> newList = Operations.getInstance().getAlarmList(params[0], params[1]);
            Integer count = newList.size();

            // Walks backwards so removing index i does not shift the elements still to be visited.
            for (int i=count-1; i >= 0 ; i--) {
                try {
                    // Each valid alarm gets its locally stored time cost before being saved; an
                    // exception is logged per alarm so one failure does not stop the rest.
                    if (newList.get(i).isValid()) {
                        newList.get(i).setTimeCost(dbAdapter.getAlarmTimeCost(newList.get(i).getId()));
                        dbAdapter.saveAlarm(newList.get(i));
                    }
                } catch (Exception e) {
                    Utils.log(e);
                }

                // Deleted or invalid alarms are dropped from the returned list but still counted
                // in count.
                if (newList.get(i).isDeleted() || !newList.get(i).isValid()) {
                    newList.remove(i);
                }
            }

            return Pair.create(newList, count);
        }


        @Override
        protected void onPostExecute(final Pair<List<Alarm>, Integer> result) {

            if(context == null || fragmentWeakRef.get() == null || !fragmentWeakRef.get().isAdded()){
                return;
            }

            // A count of 0 shows the no-more toast and disables More; a count below 3 disables
            // More after appending.
            if (result.second > 0) {
                if (result.first.size() > 0) {
                    alarmList.addAll(result.first);
                    reloadAlarmList(alarmList.size() - result.first.size());
                }
                if (result.second < 3) {
                    buttonMore.setEnabled(false);
                }
            } else {
                Toast.makeText(context, "Brak kolejnych alarmów", Toast.LENGTH_LONG).show();
                buttonMore.setEnabled(false);
            }

            if (busyDialog != null && busyDialog.isShowing()) {
                busyDialog.dismiss();
            }
        }
    }

    /**
     * Starts the report fetch only when connected and consumes the long press; offline it returns
     * false and the press is not consumed.
     */
    private class ListViewOnItemLongClickListener implements AdapterView.OnItemLongClickListener {
        @Override
        public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {

            if (Connectivity.isConnected(getActivity())) {

                dialog = new ProgressDialog(getActivity());
                dialog.setTitle("Ładowanie");
                dialog.setMessage("Trwa ładowanie raportu alarmowania...");
                dialog.show();

                // The row's alarm id becomes params[0] of the report task.
                new GetAlarmedPeopleTask(AlarmsFragment.this, dialog).execute(alarmList.get(position).getId());

                return true;
            }

            return false;
        }
    }

    /**
     * Styles each row from the Alarm at the same index in alarmList, not from the row map, and
     * wires its map and confirmation buttons.
     */
    private class ColorAdapter extends SimpleAdapter {

        private ColorStateList defaultTextColor;
        private Drawable applyIcon;
        private Drawable errorIcon;
        private Drawable alarmIcon;
        private Drawable alarmCombatIcon;

        public ColorAdapter(Context context,
                            List<? extends Map<String, ?>> data, int resource, String[] from,
                            int[] to) {
            super(context, data, resource, from, to);

            applyIcon = ContextCompat.getDrawable(context, R.drawable.apply);
            errorIcon = ContextCompat.getDrawable(context, R.drawable.error);
            alarmIcon = ContextCompat.getDrawable(context, R.drawable.alarm_list_item);
            alarmCombatIcon = ContextCompat.getDrawable(context, R.drawable.alarm_combat_list_item);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view = super.getView(position, convertView, parent);
            Alarm alarm = alarmList.get(position);

            ImageView imageIcon = (ImageView) view.findViewById(R.id.imageIcon);

            TextView textTitle = (TextView) view.findViewById(R.id.textTitle);
            TextView textInfo1 = (TextView) view.findViewById(R.id.textInfo1);
            TextView textInfo2 = (TextView) view.findViewById(R.id.textInfo2);

            textInfo2.setVisibility(!Utils.isStringNullOrEmpty(alarm.getAddress()) ? View.VISIBLE : View.GONE);

            // Captured on the first getView, before this method recolors anything, and used to
            // restore expired rows whose recycled views may still be red or blue.
            if (defaultTextColor == null) {
                defaultTextColor = textTitle.getTextColors();
            }

            Button buttonMap = (Button) view.findViewById(R.id.buttonMap);

            // The map button appears only when the alarm has coordinates; approximate accuracies
            // get the warning icon and listeners that ask first.
            if (alarm.getLatLong() != null) {

                buttonMap.setVisibility(View.VISIBLE);

                if (alarm.getLocAccuracy() == LocationAccuracy.LOCALITY || alarm.getLocAccuracy() == LocationAccuracy.STREET || alarm.getLocAccuracy() == LocationAccuracy.NEAREST_ADDRESS_POINT) {

                    buttonMap.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.map_small_warning, 0, 0);
                    buttonMap.setOnClickListener(new ButtonMapOnClickListener(alarm, true));
                    buttonMap.setOnLongClickListener(new ButtonMapOnLongClickListener(alarm, true));

                } else {
                    buttonMap.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.map_small, 0, 0);
                    buttonMap.setOnClickListener(new ButtonMapOnClickListener(alarm, false));
                    buttonMap.setOnLongClickListener(new ButtonMapOnLongClickListener(alarm, false));
                }

            } else {
                buttonMap.setVisibility(View.GONE);
            }

            TextView textConfirmed = (TextView) view.findViewById(R.id.textConfirmed);
            // Counts above zero are green, rgb(0,150,0); zero is red.
            textConfirmed.setTextColor(alarm.getConfirmed() > 0 ? Color.rgb(0,150,0) : Color.RED);

            TextView textDriversCatC = (TextView) view.findViewById(R.id.textDriversCatC);
            // Both driver fields are colored by the total driver count, not by their own category.
            textDriversCatC.setTextColor(alarm.getDrivers() > 0 ? Color.rgb(0,150,0) : Color.RED);
            LinearLayout.LayoutParams layoutParamsTextDriversCatC = (LinearLayout.LayoutParams) textDriversCatC.getLayoutParams();

            TextView textDriversCatB = (TextView) view.findViewById(R.id.textDriversCatB);
            textDriversCatB.setTextColor(alarm.getDrivers() > 0 ? Color.rgb(0,150,0) : Color.RED);

            TextView textDriversCatCHeader = (TextView) view.findViewById(R.id.textDriversCatCHeader);
            TextView textDriversCatBHeader = (TextView) view.findViewById(R.id.textDriversCatBHeader);

            // Same three cases as the detail dialog; C takes weight 0.66 when shown alone and 0.33
            // when shown next to B, and keeps its weight when hidden.
            if (alarm.getDrivers() == alarm.getDriversCatC()) {

                textDriversCatBHeader.setVisibility(View.GONE);
                textDriversCatB.setVisibility(View.GONE);
                textDriversCatCHeader.setVisibility(View.VISIBLE);
                textDriversCatC.setVisibility(View.VISIBLE);

                layoutParamsTextDriversCatC.weight = 0.66f;
                textDriversCatC.setLayoutParams(layoutParamsTextDriversCatC);

            } else if (alarm.getDriversCatC() == 0) {

                textDriversCatBHeader.setVisibility(View.VISIBLE);
                textDriversCatB.setVisibility(View.VISIBLE);
                textDriversCatCHeader.setVisibility(View.GONE);
                textDriversCatC.setVisibility(View.GONE);


            } else {

                textDriversCatBHeader.setVisibility(View.VISIBLE);
                textDriversCatB.setVisibility(View.VISIBLE);
                textDriversCatCHeader.setVisibility(View.VISIBLE);
                textDriversCatC.setVisibility(View.VISIBLE);

                layoutParamsTextDriversCatC.weight = 0.33f;
                textDriversCatC.setLayoutParams(layoutParamsTextDriversCatC);
            }

            TextView textFirstAid = (TextView) view.findViewById(R.id.textFirstAid);
            textFirstAid.setTextColor(alarm.getFirstAid() > 0 ? Color.rgb(0,150,0) : Color.RED);

            ImageView imageCommanders = (ImageView) view.findViewById(R.id.imageCommanders);
            imageCommanders.setImageDrawable(alarm.getCommanders() > 0 ? applyIcon : errorIcon);

            Button buttonConfirm = (Button) view.findViewById(R.id.buttonConfirm);
            // New listeners are attached on every call because rows are recycled and must act on
            // the alarm now at this position.
            buttonConfirm.setOnClickListener(new ButtonNotificationStatusOnClickListener(alarm, AlarmNotificationStatus.CONFIRMED));
            Utils.changeButtonColor(buttonConfirm, Color.rgb(0,150,0));

            Button buttonDecline = (Button) view.findViewById(R.id.buttonDecline);
            buttonDecline.setOnClickListener(new ButtonNotificationStatusOnClickListener(alarm, AlarmNotificationStatus.DECLINED));
            Utils.changeButtonColor(buttonDecline, Color.RED);

            //sprawdza czy alarm wygasł
            boolean alarmExpired = System.currentTimeMillis() >= alarm.getExpiration().getTime();

            // Counts stay visible for the top row always and for any unexpired alarm.
            view.findViewById(R.id.layoutCount1).setVisibility(position == 0 || !alarmExpired ? View.VISIBLE : View.GONE);
            view.findViewById(R.id.layoutCount2).setVisibility(position == 0 || !alarmExpired ? View.VISIBLE : View.GONE);

            // Expired rows use the default color, active regular alarms red and active combat
            // tests blue.
            if (alarmExpired) {
                textTitle.setTextColor(defaultTextColor);
                textInfo1.setTextColor(defaultTextColor);
                textInfo2.setTextColor(defaultTextColor);
            } else if (alarm.getKind() != AlarmKind.COMBAT_TEST) {
                textTitle.setTextColor(Color.RED);
                textInfo1.setTextColor(Color.RED);
                textInfo2.setTextColor(Color.RED);
            } else {
                textTitle.setTextColor(Color.BLUE);
                textInfo1.setTextColor(Color.BLUE);
                textInfo2.setTextColor(Color.BLUE);
            }

            // Combat tests get their own icon and confirm and decline labels; every other kind
            // uses the regular ones.
            if (alarm.getKind() != AlarmKind.COMBAT_TEST) {
                imageIcon.setImageDrawable(alarmIcon);
                buttonConfirm.setText(R.string.alarm_notification_confirm);
                buttonDecline.setText(R.string.alarm_notification_decline);
            } else {
                imageIcon.setImageDrawable(alarmCombatIcon);
                buttonConfirm.setText(R.string.combat_test_notification_confirm);
                buttonDecline.setText(R.string.combat_test_notification_decline);
            }

            // Confirm and decline appear only for unexpired alarms in NOTIFIED or DELIVERED
            // status, with a logged-in user whose unit kind is not VEHICLE.
            if (!alarmExpired && (alarm.getStatus() == AlarmNotificationStatus.NOTIFIED || alarm.getStatus() == AlarmNotificationStatus.DELIVERED) &&
                Operations.getInstance().getCurrentUser() != null && Operations.getInstance().getCurrentUser().getBsisKind() != BsisKind.VEHICLE) {

                view.findViewById(R.id.layoutConfirmation).setVisibility(View.VISIBLE);

            } else {
                view.findViewById(R.id.layoutConfirmation).setVisibility(View.GONE);
            }

            return view;
        }
    }

    /**
     * Hands the chosen status for one alarm to AlarmManager's send-status dialog.
     */
    private class ButtonNotificationStatusOnClickListener implements View.OnClickListener {

        private Alarm alarm;
        private AlarmNotificationStatus status;

        public ButtonNotificationStatusOnClickListener(Alarm alarm, AlarmNotificationStatus status) {
            this.alarm = alarm;
            this.status = status;
        }

        public void onClick(View v) {

            alarmManager.showSendAlarmStatusDialog(alarm, status);

        }
    }

    /**
     * Opens the host's map fragment, first asking about approximate coordinates when the flag is
     * set.
     */
    private class ButtonMapOnClickListener implements View.OnClickListener {

        private final Alarm alarm;
        private final boolean showLocAccuracyQuestion;

        public ButtonMapOnClickListener(Alarm alarm, boolean showLocAccuracyQuestion) {
            this.alarm = alarm;
            this.showLocAccuracyQuestion = showLocAccuracyQuestion;
        }

        @Override
        public void onClick(View v) {

            if (showLocAccuracyQuestion) {

                String message = "Współrzędna może nie wskazywać dokładnego miejsca zdarzenia. Jest przybliżona z dokładnością do: " + alarm.getLocAccuracy().toString();

                dialog = new AlertDialog.Builder(AlarmsFragment.this.getActivity())
                        .setTitle(R.string.location_warning)
                        .setMessage(message)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id) {

                                // Checked here because the host may detach while the warning
                                // dialog is still open.
                                if (activityCallbacks != null) {
                                    activityCallbacks.onShowMapFragment(alarm, null);
                                }
                            }
                        })
                        .show();

            } else {
                activityCallbacks.onShowMapFragment(alarm, null);
            }

        }
    }

    /**
     * Starts turn-by-turn navigation to the alarm, with the same approximate-location warning and
     * the same pending-retry handling as loadFromArguments.
     */
    private class ButtonMapOnLongClickListener implements View.OnLongClickListener {

        private Alarm alarm;
        private final boolean showLocAccuracyQuestion;

        public ButtonMapOnLongClickListener(Alarm alarm, boolean showLocAccuracyQuestion) {
            this.alarm = alarm;
            this.showLocAccuracyQuestion = showLocAccuracyQuestion;
        }

        public boolean onLongClick(View view) {

            if (showLocAccuracyQuestion) {

                String message = "Współrzędna może nie wskazywać dokładnego miejsca zdarzenia. Jest przybliżona z dokładnością do: " + alarm.getLocAccuracy().toString();

                dialog = new AlertDialog.Builder(AlarmsFragment.this.getActivity())
                        .setTitle(R.string.location_warning)
                        .setMessage(message)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id) {

                                // On a failed start the alarm is kept in navigateAlarm for
                                // onActivityResult; a successful start clears it.
                                if (!Operations.getInstance().navigateWithDirections(AlarmsFragment.this, alarm.getGeoPos(), true)) {
                                    navigateAlarm = alarm;
                                } else {
                                    navigateAlarm = null;
                                }
                            }
                        })
                        .show();

            } else if (!Operations.getInstance().navigateWithDirections(AlarmsFragment.this, alarm.getGeoPos(), true)) {
                navigateAlarm = alarm;
            } else {
                navigateAlarm = null;
            }

            // Consumes the long press so the short click listener is not also triggered.
            return true;
        }
    }
}
