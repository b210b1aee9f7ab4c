/*
 * Shows an administrator the users awaiting authorization and lets them authorize or reject each
 * one. GetUsersTask fetches the list in the background and stores it in userList. reloadUserList
 * then rebuilds a SimpleAdapter from userList, and UserAdapter gives each row authorize and reject
 * buttons. Each button opens a confirmation dialog that starts SaveUserTask. A sync listener,
 * registered in onActivityCreated and removed in onDestroyView, updates userList on the main
 * thread when a NEW_USER message arrives. The dialog field holds whichever confirmation or
 * progress dialog is current, so onDestroyView can dismiss it.
 */
package pl.net.cylator.eremiza;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ListFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pl.net.cylator.eremiza.events.ISyncMessageReceivedListener;
import pl.net.cylator.eremiza.events.SyncMessageEventObject;
import pl.net.cylator.eremiza.framework.ApiGetResponse;
import pl.net.cylator.eremiza.framework.ApiSendStatus;
import pl.net.cylator.eremiza.framework.Connectivity;
import pl.net.cylator.eremiza.framework.Operations;
import pl.net.cylator.eremiza.framework.Utils;
import pl.net.cylator.eremiza.model.BaseUser;
import pl.net.cylator.eremiza.model.enums.SyncKind;

public class AdminFragment extends ListFragment {

    /**
     * Created in onCreate, which runs on the main thread, so Runnables posted from the sync
     * listener change userList and the adapter on that thread.
     */
    private Handler handler;
    /**
     * Static, so it is shared by every instance. It is true only between onCreateView and
     * onDestroyView, and it is reset to false by the constructor and onCreate.
     */
    private static boolean showing;
    /**
     * Holds the most recent dialog: the loading progress dialog, a Yes/No confirmation, or the
     * progress dialog that replaces that confirmation.
     */
    private AlertDialog dialog;
    /**
     * Set from the attached context in onAttach and cleared in onDetach. It is used to return to
     * the previous fragment when the API reports a conflict.
     */
    private NavigationDrawerFragment.NavigationDrawerCallbacks activityCallbacks;
    /**
     * Row order in the adapter mirrors this list, so adapter positions are used directly as
     * indexes into it, both here and in UserAdapter.getView.
     */
    private List<BaseUser> userList = new ArrayList<>();

    /**
     * The empty Bundle means getArguments is never null, so a caller can put a "new_user"
     * parcelable into it after construction.
     */
    public AdminFragment() {
        showing = false;
        setArguments(new Bundle());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        showing = false;

        super.onCreate(savedInstanceState);

        // Powiadom system o chęci udostępnienia menu dla fragmentu
        setHasOptionsMenu(true);

        this.handler = new Handler();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Registered only once the activity exists and unregistered in onDestroyView, so updates
        // only arrive while the view is alive.
        Operations.getInstance().addSyncMessageReceivedListener(syncMessageReceivedListener);

        // Pobierz listę użytkowników niezautoryzowanych (domyślnie - z api)
        loadUserList(false);
    }

    @Override
    public void onStart() {
        // On the first start the list is usually still loading, so the lookup finds nothing here.
        // GetUsersTask repeats this call once the list arrives.
        super.onStart();

        // Sprawdź, czy w argumentach fragmentu jest 'nowy' użytkownik
        // do podświetlenia. Jeśli tak, to go zaznacza na liście.
        loadFromArguments(getArguments());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Zaznacz, że fragment jest aktualnie wyświetlany
        showing = true;

        return inflater.inflate(R.layout.fragment_admin, container, false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.refresh, menu);
        // Visibility is decided when the menu is built, so the refresh item stays hidden after
        // going offline until the menu is recreated.
        menu.findItem(R.id.action_refresh).setVisible(Connectivity.isConnected(getActivity()));
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Forcing the reload means an empty result still replaces the list, instead of only
        // showing the "no users" toast and keeping the old rows.
        if (id == R.id.action_refresh)
            loadUserList(true);
        else
            return super.onOptionsItemSelected(item);

        return true;
    }

    @Override
    public void onDestroyView() {
        // Zaznacz, że fragment przestał być wyświetlany
        showing = false;

        Operations.getInstance().removeSyncMessageReceivedListener(syncMessageReceivedListener);

        // The dialog may be a progress or confirmation dialog still open. Dismissing it here keeps
        // it from outliving the fragment's view.
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();

        super.onDestroyView();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A context that does not implement the callbacks is rejected at attach time, with the
            // message naming the required interface.
            this.activityCallbacks = (NavigationDrawerFragment.NavigationDrawerCallbacks)context;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.activityCallbacks = null;
    }

    public static boolean isShowing() {
        return showing;
    }

    public void loadFromArguments(Bundle arguments) {
        // Sprawdź, czy w argumentach fragmentu jest 'nowy' użytkownik
        // do podświetlenia. Jeśli tak, to szuka tego użytkownika na liście.
        int index = -1;

        // The parcelable is matched by user id, not by object identity, so a separately built copy
        // of a listed user is still found.
        if (arguments != null && arguments.containsKey("new_user"))
            index = getUserIndex((BaseUser)arguments.getParcelable("new_user"));

        // Podświetl nowego użytkownika
        if (index >= 0 && getView() != null)
            setSelection(index);
    }

    private ISyncMessageReceivedListener syncMessageReceivedListener = new ISyncMessageReceivedListener() {
        @Override
        public void onNewSyncMessageReceived(final SyncMessageEventObject e) {
            // Messages of other kinds, and NEW_USER messages without a user, are ignored.
            if (e.getSyncMessage().getSyncKind() == SyncKind.NEW_USER && e.getSyncMessage().getUser() != null) {
                // Uwzględnij zmianę użytkownika na liście i podświetl go
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Sprawdź, czy użytkownik już jest na liście. Jeśli tak, to go
                        // usuń i zwróć jego pozycję
                        int index = getUserIndex(e.getSyncMessage().getUser());

                        // Existing and not deleted: the user is replaced in place. Existing and
                        // deleted: the user is removed and the index now points at its former
                        // neighbour. Absent and not deleted: the user is inserted at the top with
                        // index 0. Absent and deleted: nothing changes and the index stays -1. For
                        // example, deleting the user at index 1 of three leaves two rows and
                        // selects index 1, the former third row.
                        if (index >= 0) {
                            userList.remove(index);

                            if (!e.getSyncMessage().getUser().isDeleted())
                                userList.add(index, e.getSyncMessage().getUser());
                        }
                        else if (!e.getSyncMessage().getUser().isDeleted()) {
                            userList.add(0, e.getSyncMessage().getUser());
                            index = 0;
                        }

                        // Uaktualnij listę i zaznacz usuniętego/zmienionego/dodanego użytkownika
                        reloadUserList(index);
                    }
                });
            }
        }
    };

    /**
     * When offline nothing happens: no dialog appears and the current list stays. A non-forced
     * call lets an empty result leave the list untouched.
     */
    private void loadUserList(boolean forceReload) {
        if (Connectivity.isConnected(getActivity())) {
            // Stored in the shared field so onDestroyView can dismiss it if the view goes away
            // before the task finishes.
            dialog = new ProgressDialog(getActivity());
            dialog.setTitle("Ładowanie");
            dialog.setMessage("Trwa ładowanie listy użytkowników...");
            dialog.show();

            // Pobierz listę użytkowników niezautoryzowanych na zadanie (z api lub wewnętrzną)
            new GetUsersTask(this, dialog).execute(forceReload);
        }
    }

    /**
     * Rebuilds the whole adapter from userList every time. Nothing happens while the fragment is
     * detached from its activity.
     */
    private void reloadUserList(int currentIndex) {
        Activity activity = getActivity();

        if (activity != null) {
            ArrayList<Map<String, Object>> listViewData = new ArrayList<>();

            for (BaseUser user : userList)
                addItem(listViewData, user);

            // Wgraj listę użytkowników do widoku listy
            setListAdapter(new UserAdapter(activity, listViewData, R.layout.new_user_list_item,
                new String[] { "org", "name", "phone" },
                new int[] { R.id.textViewOrgName, R.id.textViewUserName, R.id.textViewPhoneNumber } )
            );

            // Zaznacz wybraną pozycję
            if (getView() != null)
                setSelection(currentIndex);
        }
    }

    private void addItem(List<Map<String, Object>> listViewData, BaseUser user) {
        Map<String, Object> userData = new HashMap<>();
        userData.put("org", user.getOrgName());
        // The name and login are joined into one column, so name "X" with login "x1" shows as "X
        // (x1)".
        userData.put("name", user.getName() + " (" + user.getLogin() + ")");
        userData.put("phone", user.getPhoneNumber());
        listViewData.add(userData);
    }

    /**
     * Linear scan that compares ids through Utils.equals and returns the first match. It returns
     * -1 for a null user or a missing user.
     */
    private int getUserIndex(BaseUser user) {
        if (user != null && userList != null) {
            for (int i = 0; i < userList.size(); i++)
                if (Utils.equals(userList.get(i).getId(), user.getId()))
                    return i;
        }

        return -1;
    }

    private class GetUsersTask extends AsyncTask<Boolean, Void, List<BaseUser>> {

        private final Context context;
        /**
         * Only a weak reference is kept to the fragment, so a pending task does not hold it.
         * onPostExecute checks that it is still present and added.
         */
        private final WeakReference<Fragment> fragmentWeakRef;
        private final AlertDialog busyDialog;
        private boolean force;

        public GetUsersTask(Fragment fragment, AlertDialog busyDialog) {
            this.context = fragment.getActivity();
            this.busyDialog = busyDialog;
            this.fragmentWeakRef = new WeakReference<>(fragment);
        }

        @Override
        protected List<BaseUser> doInBackground(Boolean... params) {
            // With no argument the task behaves as a non-forced load.
            this.force = (params != null && params.length > 0) ? params[0] : false;

            // Passed into getUnauthorizedUserList as an out-parameter, which records the API
            // result alongside the returned list.
            ApiGetResponse response = new ApiGetResponse();

            // Pobierz listę na zadanie
            List<BaseUser> users = Operations.getInstance().getUnauthorizedUserList(response);

            // Zapisz, czy są użytkownicy oczekujący na autoryzację
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(context.getString(R.string.ADMIN_WARNING_SETTING), users != null && users.size() > 0).commit();

            // The warning preference above is set to true only when at least one user came back. A
            // conflict result is turned into null so that onPostExecute navigates back; a null
            // list from the API takes the same path.
            return response.getResult() == ApiSendStatus.API_CONFLICT ? null : users;
        }

        @Override
        protected void onPostExecute(List<BaseUser> result) {
            // Results that arrive after the fragment is gone are dropped, including the busy
            // dialog dismissal, which onDestroyView handles instead.
            if (context != null && fragmentWeakRef.get() != null && fragmentWeakRef.get().isAdded()) {
                if (result == null) {
                    // Powrót do poprzedniego fragmentu
                    if (activityCallbacks != null)
                        activityCallbacks.onShowPreviousFragment();
                }
                else if (result.size() <= 0 && !force) {
                    // Powiadom, że lista jest pusta
                    Toast.makeText(context, "Brak niezautoryzowanych użytkowników", Toast.LENGTH_LONG).show();
                }
                else {
                    // Uaktualnij listę i wybierz pierwszą pozycję
                    userList = result;
                    // Selects the first row, then loadFromArguments moves the selection to the
                    // "new_user" entry if that user is now in the list.
                    reloadUserList(0);
                    // Podświetl 'nowego' użytkownika z argumentów, gdy lista była jeszcze ładowana w onStart
                    loadFromArguments(getArguments());
                }

                // Zamknij okno "zajętości"
                if (busyDialog != null && busyDialog.isShowing())
                    busyDialog.dismiss();
            }
        }
    }

    /**
     * Sends a user already marked authorized or deleted by a confirmation dialog. On success the
     * row is dropped; on failure the list is reloaded from the API.
     */
    private class SaveUserTask extends AsyncTask<BaseUser, Void, ApiSendStatus> {

        private final Context context;
        private final WeakReference<Fragment> fragmentWeakRef;
        private final AlertDialog busyDialog;
        private BaseUser user;

        public SaveUserTask(Fragment fragment, AlertDialog busyDialog) {
            this.context = fragment.getActivity();
            this.busyDialog = busyDialog;
            this.fragmentWeakRef = new WeakReference<>(fragment);
        }

        @Override
        protected ApiSendStatus doInBackground(BaseUser... params) {
            user = params[0];
            // The dialog has already set the user's authorized or deleted flag before this call.
            // On success, if this was the only listed user, the warning preference is cleared
            // because none remain.
            ApiSendStatus result = Operations.getInstance().sendUser(user);

            // Zaktualizuj ustawienie dotyczące trybu autoryzatora
            // - jeśli administrator obsłużył ostatniego
            //   nieautoryzowanego użytkownika
            if (result == ApiSendStatus.OK && userList != null && userList.size() == 1)
                PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putBoolean(context.getString(R.string.ADMIN_WARNING_SETTING), false).commit();

            return result;
        }

        @Override
        protected void onPostExecute(ApiSendStatus result) {
            if (context != null && fragmentWeakRef.get() != null && fragmentWeakRef.get().isAdded()) {
                // The index is taken before removal so the selection can move to the row above.
                // For example, removing the user at position 2 selects position 1.
                if (result == ApiSendStatus.OK) {
                    // Zaznacz "wyżej" nieautoryzowanego użytkownika
                    int index = getUserIndex(user);
                    userList.remove(user);
                    reloadUserList(index - 1);
                }

                // Zamknij okno "zajętości"
                if (busyDialog != null && busyDialog.isShowing())
                    busyDialog.dismiss();

                // A conflict leads back to the previous fragment, the same way a conflicting list
                // load does.
                if (result == ApiSendStatus.API_CONFLICT) {
                    // Powrót do poprzedniego fragmentu
                    if (activityCallbacks != null)
                        activityCallbacks.onShowPreviousFragment();
                }
                else if (result != ApiSendStatus.OK) {
                    // The toast only appears for the two flag combinations the dialogs produce.
                    // Either way the list is then reloaded with force, so stale rows are replaced.
                    if (user.getAuthorized() && !user.isDeleted())
                        Toast.makeText(getActivity(), "Błąd autoryzacji użytkownika!\nLista użytkowników została przeładowana...", Toast.LENGTH_LONG).show();
                    else if (!user.getAuthorized() && user.isDeleted())
                        Toast.makeText(getActivity(), "Błąd usuwania użytkownika!\nLista użytkowników została przeładowana...", Toast.LENGTH_LONG).show();

                    // Przeładuj listę użytkowników
                    loadUserList(true);
                }
            }
        }
    }

    /**
     * Adds per-row button handling on top of the three text columns that SimpleAdapter fills from
     * the maps.
     */
    private class UserAdapter extends SimpleAdapter {

        public UserAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // super binds the "org", "name" and "phone" map values into their text views before
            // the extra setup below.
            View view = super.getView(position, convertView, parent);
            // Looks up the user by the same position because reloadUserList built the adapter data
            // in userList order.
            BaseUser user = userList.get(position);

            // Przypisz akcje przycisków (autoryzuj/usuń)
            LinearLayout layoutPhone = (LinearLayout)view.findViewById(R.id.layoutPhoneNumber);
            // Hides the whole phone row when the number is null or empty, rather than showing an
            // empty label.
            layoutPhone.setVisibility(Utils.isStringNullOrEmpty(user.getPhoneNumber()) ? View.GONE : View.VISIBLE);

            Button buttonAuthorize = (Button)view.findViewById(R.id.buttonAuthorize);
            // A new listener is attached on every bind, so a recycled row view always acts on the
            // user it currently shows.
            buttonAuthorize.setOnClickListener(new ButtonAuthorizeUserOnClickListener(user));
            Utils.changeButtonColor(buttonAuthorize, Color.rgb(0, 150, 0));

            Button buttonReject = (Button)view.findViewById(R.id.buttonReject);
            buttonReject.setOnClickListener(new ButtonRejectUserOnClickListener(user));
            Utils.changeButtonColor(buttonReject, Color.RED);

            return view;
        }
    }

    /**
     * Asks for confirmation, then marks the user authorized and saves it through SaveUserTask
     * behind a progress dialog.
     */
    private class ButtonAuthorizeUserOnClickListener implements View.OnClickListener {

        private BaseUser user;

        public ButtonAuthorizeUserOnClickListener(BaseUser user) {
            this.user = user;
        }

        @Override
        public void onClick(View view) {
            // Sprawdź, czy jest połączenie z API i można zapisać zmiany
            if (Connectivity.isConnected(getActivity())) {
                Context context = new ContextThemeWrapper(getActivity(), R.style.AppTheme_Dialog);
                // With a non-null root, inflate attaches the layout to the new LinearLayout and
                // returns that wrapper; the Yes/No buttons are found inside it.
                View viewConfirm = LayoutInflater.from(context).inflate(R.layout.dialog_yes_no, new LinearLayout(context));
                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                builder.setView(viewConfirm);
                // A non-cancelable dialog can only be closed with its own Yes/No buttons, so every
                // close path goes through those handlers.
                builder.setCancelable(false)
                    .setTitle(R.string.confirmation)
                    .setMessage("Czy na pewno chcesz zautoryzować użytkownika \"" + user.getName() + "\"?");

                // Stored in the shared field so the button handlers and onDestroyView can dismiss
                // it.
                dialog = builder.create();

                Button buttonYes = (Button)viewConfirm.findViewById(R.id.buttonYes);
                buttonYes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // At click time the field still refers to this confirmation dialog. It is
                        // replaced by the progress dialog just below.
                        if (dialog.isShowing())
                            dialog.dismiss();

                        // Oznacz użytkownika jako zautoryzowanego
                        user.setAuthorized(true);

                        // Pokaż okno "zajętości"
                        dialog = new ProgressDialog(getActivity());
                        // The progress dialog is handed to SaveUserTask, which dismisses it when
                        // the save completes while the fragment is still added.
                        dialog.setTitle("Autoryzacja");
                        dialog.setMessage("Trwa autoryzacja użytkownika...");
                        dialog.show();

                        // Zapisz zmiany
                        new SaveUserTask(AdminFragment.this, dialog).execute(user);
                    }
                });
                Button buttonNo = (Button)viewConfirm.findViewById(R.id.buttonNo);
                buttonNo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (dialog.isShowing())
                            dialog.dismiss();
                    }
                });
                dialog.show();
            }
            else
                Toast.makeText(getActivity(), "Brak połączenia z API!\nProszę spróbować później...", Toast.LENGTH_LONG).show();

            // Runs on every click, whether or not a connection was available.
            Operations.getInstance().clearNotification(6);
        }
    }

    /**
     * Same flow as authorizing, except the user is marked deleted before saving. SaveUserTask's
     * error toast tells the two cases apart by these flags.
     */
    private class ButtonRejectUserOnClickListener implements View.OnClickListener {

        private BaseUser user;

        public ButtonRejectUserOnClickListener(BaseUser user) {
            this.user = user;
        }

        @Override
        public void onClick(View view) {
            // Sprawdź, czy jest połączenie z API i można zapisać zmiany
            if (Connectivity.isConnected(getActivity())) {
                Context context = new ContextThemeWrapper(getActivity(), R.style.AppTheme_Dialog);
                View viewConfirm = LayoutInflater.from(context).inflate(R.layout.dialog_yes_no, new LinearLayout(context));
                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                builder.setView(viewConfirm);
                builder.setCancelable(false)
                    .setTitle(R.string.confirmation)
                    .setMessage("Czy na pewno chcesz odrzucić użytkownika \"" + user.getName() + "\"?");

                // Stored in the shared field so the button handlers and onDestroyView can dismiss
                // it.
                dialog = builder.create();

                Button buttonYes = (Button)viewConfirm.findViewById(R.id.buttonYes);
                buttonYes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (dialog.isShowing())
                            dialog.dismiss();

                        // Zaznacz odrzuconego użytkownika jako usuniętego
                        user.setDeleted(true);

                        // Pokaż okno "zajętości"
                        dialog = new ProgressDialog(getActivity());
                        dialog.setTitle("Odrzucanie");
                        dialog.setMessage("Trwa odrzucanie użytkownika...");
                        dialog.show();

                        // Zapisz zmiany
                        new SaveUserTask(AdminFragment.this, dialog).execute(user);
                    }
                });
                Button buttonNo = (Button)viewConfirm.findViewById(R.id.buttonNo);
                buttonNo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (dialog.isShowing())
                            dialog.dismiss();
                    }
                });
                dialog.show();
            }
            else
                Toast.makeText(getActivity(), "Brak połączenia z API!\nProszę spróbować później...", Toast.LENGTH_LONG).show();

            // Runs on every click, whether or not a connection was available.
            Operations.getInstance().clearNotification(6);
        }
    }
}
