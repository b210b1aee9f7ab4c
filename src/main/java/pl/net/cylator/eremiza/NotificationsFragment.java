/*
 * Shows the signed-in user's alarm notifications as a paged list, five at a time, and lets the
 * user open an alarm on a map or start navigation to it. The first page comes from the local
 * database once the host activity is created. The "more" button appends the next page, either from
 * the server through a background task that also stores the results locally, or from the database
 * when offline. Alarm-kind sync messages are posted to the handler thread, where they merge one
 * changed alarm into the list or reload the first page. Every change ends in
 * reloadNotificationList, which rebuilds the adapter from the shared notificationList, and row
 * views read that same list by position.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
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

import pl.net.cylator.eremiza.events.ISyncMessageReceivedListener;
import pl.net.cylator.eremiza.events.SyncMessageEventObject;
import pl.net.cylator.eremiza.framework.Connectivity;
import pl.net.cylator.eremiza.framework.DatabaseAdapter;
import pl.net.cylator.eremiza.framework.Operations;
import pl.net.cylator.eremiza.framework.Utils;
import pl.net.cylator.eremiza.model.Alarm;
import pl.net.cylator.eremiza.model.User;
import pl.net.cylator.eremiza.model.enums.AlarmKind;
import pl.net.cylator.eremiza.model.enums.AlarmNotificationStatus;
import pl.net.cylator.eremiza.model.enums.LocationAccuracy;
import pl.net.cylator.eremiza.model.enums.SyncKind;

/**
 * The host activity must implement NotificationsCallbacks, which onAttach checks. buttonMore is
 * assigned in onCreateView, so setHandlers and every enable or disable call rely on onCreateView
 * running before onActivityCreated, as the fragment lifecycle ensures.
 */
public class NotificationsFragment extends ListFragment {

    // MEMBER VARIABLES
    private List<Alarm> notificationList = new ArrayList<>();
    private LocationManager locationManager;
    private Handler handler;
    private Button buttonMore;
    /**
     * Row title format: two-digit day and month, four-digit year, then 24-hour hours and minutes.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.getDefault());
    /**
     * Holds whichever dialog was shown last, progress or location warning, so onDestroyView can
     * dismiss it.
     */
    private AlertDialog dialog;
    /**
     * Static, so it reflects the most recently created instance; it is true only between
     * onCreateView and onDestroyView.
     */
    private static boolean showing;
    /**
     * Alarm whose navigation attempt returned false; static so onActivityResult can retry it when
     * the result arrives.
     */
    private static Alarm navigateNotification;

    public NotificationsFragment() {
        showing = false;
        // Gives getArguments a non-null bundle, so loadFromArguments in onStart always has a
        // bundle to inspect.
        setArguments(new Bundle());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        showing = false;
        super.onCreate(savedInstanceState);

        // Bound to the thread that runs onCreate, so runnables posted by the sync listener run
        // there and can touch the list and views.
        handler = new Handler();
        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        setHandlers();
        // Without a signed-in user the list stays empty, but reloadNotificationList still installs
        // an empty adapter.
        if (Operations.getInstance().getCurrentUser() != null) {
            DatabaseAdapter dbAdapter = new DatabaseAdapter(getActivity());

            // First page: at most 5 alarms from offset 0 for the user's unit id and id.
            notificationList = dbAdapter.getCcNotificationList(
                    Operations.getInstance().getCurrentUser().getBsisOuId(),
                    Operations.getInstance().getCurrentUser().getBsisId(),
                    5,
                    0);
            // A short first page means nothing more can be fetched, so 3 rows disables the button.
            // Exactly 5 rows leaves it enabled even if no more exist, and the later empty fetch
            // then shows a toast and disables it.
            if (notificationList.size() < 5)
                buttonMore.setEnabled(false);
        }

        reloadNotificationList(0);



        // Registered here and removed in onDestroyView, so sync updates arrive only while the view
        // exists.
        Operations.getInstance().addSyncMessageReceivedListener(syncMessageReceivedListener);

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 9001 is handled; other results are ignored.
        if (requestCode == 9001) {
            // Retries navigation for the alarm stored by a failed long-click attempt, but only
            // when GPS is enabled; clearing the field afterwards makes the retry happen once.
            if (navigateNotification != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                Operations.getInstance().navigateWithDirections(NotificationsFragment.this, navigateNotification.getGeoPos(), false);
                navigateNotification = null;
            }
        }
    }


    @Override
    public void onStart() {
        super.onStart();

        // Runs on each start, so an alarm passed under "notification" is scrolled into view after
        // the list has loaded.
        loadFromArguments(getArguments());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // Fails at attach time with a clearer message when the host does not implement the
            // interface.
            activityCallbacks = (NotificationsCallbacks) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NotificationsCallbacks.");
        }
    }

    private NotificationsCallbacks activityCallbacks;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        showing = true;

        View view = inflater.inflate(R.layout.fragment_notifications, container, false);
        buttonMore = (Button) view.findViewById(R.id.buttonMore);
        return view;

    }

    @Override
    public void onDestroyView() {
        showing = false;

        // Pairs with the registration in onActivityCreated, so updates stop reaching a fragment
        // that has no view.
        Operations.getInstance().removeSyncMessageReceivedListener(syncMessageReceivedListener);
        // Dismissing here keeps a dialog from outliving the view.
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so later listener calls don't reach the old activity; the warning dialog's
        // positive button checks for null.
        activityCallbacks = null;
    }

    public static boolean isShowing() {
        return showing;
    }

    /**
     * Looks up the passed alarm by id in the current list; nothing happens if the alarm is absent
     * (index -1) or the view does not exist yet.
     */
    public void loadFromArguments(Bundle args) {
        if (args != null) {
            if (args.containsKey("notification")) {
                Alarm notification = args.getParcelable("notification");
                int notificationIndex = getNotificationIndex(notification);

                if (notificationIndex >= 0)
                    if (getView() != null) {
                        setSelection(notificationIndex);
                    }
            }
        }
    }

    private void setHandlers() {
        buttonMore.setOnClickListener(new ButtonMoreOnClickListener());
    }

    /**
     * Rebuilds the whole adapter from notificationList on every call, then scrolls to position.
     * The adapter rows keep the list's order, which ColorAdapter.getView relies on.
     */
    private void reloadNotificationList(int position) {

        Activity activity = getActivity();

        // A detached fragment has no activity to build the adapter with, so the call does nothing.
        if (activity != null) {

            List<Map<String, Object>> notificationListItems = new ArrayList<Map<String, Object>>();
            for (Alarm n : notificationList) {
                addItem(notificationListItems, n);
            }

            // Keys must match those set in addItem; each one maps to the view id at the same index
            // in to.
            String[] from = {"title", "info1", "info2", "desc"};
            int[] to = {R.id.textTitle, R.id.textInfo1, R.id.textInfo2, R.id.textDescription};

            ColorAdapter adapter = new ColorAdapter(activity, notificationListItems, R.layout.notification_list_item, from, to);

            setListAdapter(adapter);

            // setSelection needs the list view, so it is skipped before the view exists.
            if (getView() != null) {
                setSelection(position);
            }

        }
    }

    /**
     * Turns one alarm into a row map. The title is the acquire time, with the subkind shortcut in
     * parentheses when present. info1 is the unit name, and info2 is the address or an empty
     * string.
     */
    private void addItem(List<Map<String, Object>> data, Alarm notification) {
        Map<String, Object> item = new HashMap<String, Object>();

        String alarmSubkindShortcut = notification.getSubKindShortcut();

        if (!Utils.isStringNullOrEmpty(alarmSubkindShortcut))
            item.put("title", sdf.format(notification.getAquired()) + " (" + alarmSubkindShortcut + ")");
        else
            item.put("title", sdf.format(notification.getAquired()));

        String address = notification.getAddress();
        if (!Utils.isStringNullOrEmpty(address)) {
            item.put("info1", notification.getOuName());
            item.put("info2", address);
        } else {
            item.put("info1", notification.getOuName());
            item.put("info2", "");
        }

        if (!Utils.isStringNullOrEmpty(notification.getDescription()))

            item.put("desc", notification.getDescription());
        else
            item.put("desc", "");

        item.put("desc", notification.getDescription());
        data.add(item);
    }

    /**
     * Linear search that compares ids with Utils.equals. It returns the first match, or -1 when
     * the alarm or the list is null or no id matches.
     */
    private int getNotificationIndex(Alarm alarmItem) {
        int notificationIndex = -1;

        if (alarmItem != null && notificationList != null) {

            for (int i = 0; i < notificationList.size(); i++)
                if (Utils.equals(notificationList.get(i).getId(), alarmItem.getId())) {
                    notificationIndex = i;
                    break;
                }
        }
        return notificationIndex;
    }

    /**
     * Acts only on alarm sync messages. The work is posted through handler, so list changes and
     * adapter rebuilds happen on the handler's thread.
     */
    private ISyncMessageReceivedListener syncMessageReceivedListener = new ISyncMessageReceivedListener() {

        @Override
        public void onNewSyncMessageReceived(final SyncMessageEventObject e) {

            if (e.getSyncMessage().getSyncKind() == SyncKind.ALARM) {
                handler.post(new Runnable() {
                    public void run() {
                        User currentUser = Operations.getInstance().getCurrentUser();
                        if (currentUser != null) {
                            if (e.getSyncMessage().getAlarm() != null) {
                                // The merge runs only when the alarm's unit id differs from the
                                // current user's unit id; otherwise the message changes nothing.
                                if (e.getSyncMessage().getAlarm().getOuId() != currentUser.getBsisOuId()) {
                                    // An alarm already in the list is replaced in place, or
                                    // dropped if it is marked deleted. An unknown alarm goes to
                                    // the top unless it is deleted.
                                    int notificationIndex = getNotificationIndex(e.getSyncMessage().getAlarm());
                                    if (notificationIndex >= 0) {
                                        notificationList.remove(notificationIndex);
                                        if (!e.getSyncMessage().getAlarm().isDeleted())
                                            notificationList.add(notificationIndex, e.getSyncMessage().getAlarm());
                                    } else {
                                        if (!e.getSyncMessage().getAlarm().isDeleted())
                                            notificationList.add(0, e.getSyncMessage().getAlarm());
                                    }

                                    // Example: a known alarm at index 2 is replaced and the list
                                    // scrolls to 2; for an alarm not yet in the list the index
                                    // passed is -1.
                                    reloadNotificationList(notificationIndex);
                                }
                            } else {
                                // A message without an alarm triggers a full reload of the first
                                // page, which needs an activity to open the database.
                                if (getActivity() == null)
                                    return;

                                DatabaseAdapter dba = new DatabaseAdapter(getActivity());

                                notificationList = dba.getCcNotificationList(
                                        currentUser.getBsisOuId(),
                                        currentUser.getBsisId(),
                                        5,
                                        0);
                                // Same rule as the first load; this code only ever disables the
                                // button and never re-enables it.
                                if (notificationList.size() < 5)
                                    buttonMore.setEnabled(false);

                                reloadNotificationList(0);
                            }
                        }
                    }
                });
            }
        }
    };

    /**
     * Implemented by the host activity, which onAttach enforces; the map buttons pass a null id to
     * onShowMapFragment.
     */
    public interface NotificationsCallbacks {
        public void onShowMapFragment(Alarm alarm, Integer bsisId);

        public void onShowNotification(Alarm notification, Integer bsisId);
    }

    /**
     * Custom adapter for the ListView
     */
    private class ColorAdapter extends SimpleAdapter {

        /**
         * Loaded once per adapter and shared by every row.
         */
        private Drawable alarmIcon;
        private Drawable alarmCombatIcon;
        /**
         * Captured from the first title rendered, then reused to reset rows whose alarm has
         * expired, since recycled views may still be red or blue.
         */
        private ColorStateList defaultTextColor;

        public ColorAdapter(Context context, List<? extends Map<String, ?>> data,
                            int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);

            alarmIcon = ContextCompat.getDrawable(context, R.drawable.alarm_list_item);
            alarmCombatIcon = ContextCompat.getDrawable(context, R.drawable.alarm_combat_list_item);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            // Reads the alarm from notificationList at the same position, which works because the
            // adapter data was built from that list in order.
            final Alarm notification = notificationList.get(position);

            ImageView imageIcon = (ImageView) view.findViewById(R.id.imageIcon);
            TextView textTitle = (TextView) view.findViewById(R.id.textTitle);
            TextView textInfo1 = (TextView) view.findViewById(R.id.textInfo1);
            TextView textInfo2 = (TextView) view.findViewById(R.id.textInfo2);

            TextView textDescription = (TextView) view.findViewById(R.id.textDescription);
            // An empty address or description collapses its line, so the row shrinks.
            textInfo2.setVisibility(Utils.isStringNullOrEmpty(notification.getAddress()) ? View.GONE : View.VISIBLE);
            textDescription.setVisibility(Utils.isStringNullOrEmpty(notification.getDescription()) ? View.GONE : View.VISIBLE);

            if (defaultTextColor == null)
                defaultTextColor = textTitle.getTextColors();

            Button buttonMap = (Button) view.findViewById(R.id.buttonMap);
            // The map button appears only when the alarm has coordinates.
            if (notification.getLatLong() != null) {
                buttonMap.setVisibility(View.VISIBLE);
                // Coarse accuracy levels (locality, street, nearest address point) get a warning
                // icon and listeners that ask for confirmation first.
                if (notification.getLocAccuracy() == LocationAccuracy.LOCALITY ||
                        notification.getLocAccuracy() == LocationAccuracy.STREET ||
                        notification.getLocAccuracy() == LocationAccuracy.NEAREST_ADDRESS_POINT) {
                    buttonMap.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.map_small_warning, 0, 0);
                    buttonMap.setOnClickListener(new ButtonMapOnClickListener(notification, true));
                    buttonMap.setOnLongClickListener(new ButtonMapOnLongClickListener(notification, true));
                } else {
                    buttonMap.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.map_small, 0, 0);
                    buttonMap.setOnClickListener(new ButtonMapOnClickListener(notification, false));
                    buttonMap.setOnLongClickListener(new ButtonMapOnLongClickListener(notification, false));
                }
            } else {
                buttonMap.setVisibility(View.GONE);
            }

            // Zmieniamy kolor bieżący wiadomości
            if (System.currentTimeMillis() >= notification.getExpiration().getTime()) {
                // Taken once the current time reaches or passes the alarm's expiration time.
                textTitle.setTextColor(defaultTextColor);
                textInfo1.setTextColor(defaultTextColor);
                textInfo2.setTextColor(defaultTextColor);
            } else {
                // Unexpired alarms are shown in red, or in blue for combat tests.
                if (notification.getKind() != AlarmKind.COMBAT_TEST) {
                    textTitle.setTextColor(Color.RED);
                    textInfo1.setTextColor(Color.RED);
                    textInfo2.setTextColor(Color.RED);
                } else {
                    textTitle.setTextColor(Color.BLUE);
                    textInfo1.setTextColor(Color.BLUE);
                    textInfo2.setTextColor(Color.BLUE);
                }
            }

            // Ustawiamy ikonę wiadomości
            if (notification.getKind() != AlarmKind.COMBAT_TEST) {
                // The icon uses the same kind test as the colours but ignores expiry.
                imageIcon.setImageDrawable(alarmIcon);
            } else {
                imageIcon.setImageDrawable(alarmCombatIcon);
            }
            return view;
        }
    }

    /**
     * Fetches a page of alarms from the server off the main thread; the params are count, then
     * offset. The fragment is held weakly so a finished task doesn't keep a destroyed fragment
     * alive, and isAdded is checked before any UI work.
     */
    private class GetNotificationsTask extends AsyncTask<Integer, Void, List<Alarm>> {

        private final Context context;
        private final AlertDialog busyDialog;
        private final User currentUser;
        private final WeakReference<Fragment> fragmentWeakRef;

        public GetNotificationsTask(Fragment fragment, AlertDialog busyDialog, User currentUser) {
            // The activity is captured at construction so the background work can open the
            // database.
            this.context = fragment.getActivity();
            this.busyDialog = busyDialog;
            this.currentUser = currentUser;
            this.fragmentWeakRef = new WeakReference<Fragment>(fragment);
        }

        @Override
        protected List<Alarm> doInBackground(Integer... params) {
            DatabaseAdapter dbAdapter = new DatabaseAdapter(context);

            // params[0] is the page size and params[1] the offset, so execute(5, 10) asks for up
            // to 5 alarms after the 10 already shown.
            List<Alarm> cnl = Operations.getInstance().getCcNotificationList(params[0], params[1]);

            // Walks backwards so that remove(i) doesn't shift alarms not yet visited.
            for (int i = cnl.size() - 1; i >= 0; i--) {
                try {
                    // Valid alarms are marked delivered, tagged with the user's id and saved
                    // locally; a failure on one alarm is logged and the loop moves on.
                    if (cnl.get(i).isValid()) {
                        cnl.get(i).setStatus(AlarmNotificationStatus.DELIVERED);
                        cnl.get(i).setBsisId(currentUser.getBsisId());
                        dbAdapter.saveAlarm(cnl.get(i));
                    }
                } catch (Exception ex) {
                    Utils.log(ex);
                }
                // Deleted alarms are still saved when valid, but only alarms that are both valid
                // and not deleted are returned.
                if (cnl.get(i).isDeleted() || !cnl.get(i).isValid())
                    cnl.remove(i);
            }
            return cnl;
        }

        @Override
        protected void onPostExecute(List<Alarm> notificationListCC) {
            // When the fragment is gone, all UI work is skipped, including dismissing the busy
            // dialog, which is left to onDestroyView.
            if (context != null && fragmentWeakRef.get() != null && fragmentWeakRef.get().isAdded()) {

                if (notificationListCC.size() > 0) {
                    notificationList.addAll(notificationListCC);
                    // Scrolls to the first appended row: 10 old rows plus 3 new ones gives
                    // selection 10. Fewer than 5 new rows means the last page was reached.
                    reloadNotificationList(notificationList.size() - notificationListCC.size());
                    if (notificationListCC.size() < 5)
                        buttonMore.setEnabled(false);
                } else {
                    Toast.makeText(context, "Brak kolejnych powiadomień", Toast.LENGTH_LONG).show();
                    buttonMore.setEnabled(false);
                }

                if (busyDialog != null && busyDialog.isShowing())
                    busyDialog.dismiss();
            }
        }
    }

    private class ButtonMoreOnClickListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            if (Operations.getInstance().getCurrentUser() != null) {
                // Online, the next page comes from the server behind a progress dialog. Offline,
                // it is read straight from the local database on the main thread.
                if (Connectivity.isConnected(getActivity())) {

                    dialog = new ProgressDialog(getActivity());
                    dialog.setTitle("Ładowanie");
                    dialog.setMessage("Trwa ładowanie listy powiadomień...");
                    dialog.show();

                    // The offset is the current list size, so each click continues after the last
                    // alarm shown.
                    new GetNotificationsTask(NotificationsFragment.this, dialog, Operations.getInstance().getCurrentUser())
                            .execute(5, notificationList.size());
                } else {
                    Activity activity = getActivity();
                    DatabaseAdapter dbAdapter = new DatabaseAdapter(activity);
                    // Same page size and offset as the server request, read from local storage.
                    List<Alarm> cnl = dbAdapter.getCcNotificationList(
                            Operations.getInstance().getCurrentUser().getBsisOuId(),
                            Operations.getInstance().getCurrentUser().getBsisId(),
                            5,
                            notificationList.size());
                    if (cnl.size() > 0) {
                        notificationList.addAll(cnl);
                        // Example: with 5 rows shown and 2 more read, selection moves to 5 and the
                        // button is disabled.
                        reloadNotificationList(notificationList.size() - cnl.size());
                        if (cnl.size() < 5)
                            buttonMore.setEnabled(false);
                    } else {
                        Toast.makeText(getActivity(), "Brak kolejnych powiadomień", Toast.LENGTH_LONG).show();
                        buttonMore.setEnabled(false);
                    }
                }
            }
        }
    }

    /**
     * Opens the alarm on the map through the host activity, asking for confirmation first when the
     * coordinate accuracy is coarse.
     */
    private class ButtonMapOnClickListener implements OnClickListener {

        private Alarm notification;
        private final boolean showLocAccuracyQuestion;

        public ButtonMapOnClickListener(Alarm notification, boolean showLocAccuracyQuestion) {
            this.notification = notification;
            this.showLocAccuracyQuestion = showLocAccuracyQuestion;
        }

        @Override
        public void onClick(View v) {
            if (showLocAccuracyQuestion) {
                // The message says the coordinate may not mark the exact place of the incident and
                // names the accuracy level.
                String message = "Współrzędna może nie wskazywać dokładnego miejsca zdarzenia." +
                        " Jest przybliżona z dokładnością do: " +
                        notification.getLocAccuracy().toString();

                dialog = new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.location_warning)
                        .setMessage(message)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The host may have detached while the dialog was open.
                                if (activityCallbacks != null)
                                    activityCallbacks.onShowMapFragment(notification, null);
                            }
                        })
                        .show();
            } else {
                activityCallbacks.onShowMapFragment(notification, null);
            }
        }
    }

    /**
     * A long press starts navigation with directions to the alarm's position, with the same
     * accuracy warning as the short click.
     */
    private class ButtonMapOnLongClickListener implements OnLongClickListener {

        private Alarm notification;
        private final boolean showLocAccuracyQuestion;

        public ButtonMapOnLongClickListener(Alarm notification, boolean showLocAccuracyQuestion) {
            this.notification = notification;
            this.showLocAccuracyQuestion = showLocAccuracyQuestion;
        }

        @Override
        public boolean onLongClick(View v) {

            if (showLocAccuracyQuestion) {
                String message = "Współrzędna może nie wskazywać dokładnego miejsca zdarzenia." +
                        " Jest przybliżona z dokładnością do: " +
                        notification.getLocAccuracy().toString();


                dialog = new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.location_warning)
                        .setMessage(message)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // A false result stores the alarm so onActivityResult can retry
                                // once GPS is on; a true result clears any pending retry.
                                if (Operations.getInstance().navigateWithDirections(NotificationsFragment.this, notification.getGeoPos(), true)) {
                                    navigateNotification = null;
                                } else {
                                    navigateNotification = notification;
                                }
                            }
                        })
                        .show();
            } else {
                if (Operations.getInstance().navigateWithDirections(NotificationsFragment.this, notification.getGeoPos(), true)) {
                    navigateNotification = null;
                } else {
                    navigateNotification = notification;
                }
            }
            // Returning true consumes the long press, so no click follows it.
            return true;
        }
    }

}
