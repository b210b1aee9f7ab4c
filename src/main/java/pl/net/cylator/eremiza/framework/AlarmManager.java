/*
 * Sends new alarms, or answers to existing alarms, in the background while a progress dialog
 * blocks the screen. Both sendAlarm overloads build an Alarm and pass it to send with a null
 * status. sendAlarmStatus passes a status instead, and showSendAlarmStatusDialog asks for
 * confirmation before calling it. send shows the progress dialog and starts SendAlarmTask, which
 * calls Operations off the main thread. Back on the main thread, the task closes the dialog, shows
 * a toast on failure and notifies the optional listener.
 */
package pl.net.cylator.eremiza.framework;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import org.mapsforge.core.model.LatLong;

import java.lang.ref.WeakReference;

import pl.net.cylator.eremiza.R;
import pl.net.cylator.eremiza.model.Alarm;
import pl.net.cylator.eremiza.model.enums.AlarmKind;
import pl.net.cylator.eremiza.model.enums.AlarmNotificationStatus;

/**
 * Wysyłanie z ekranu nowych alarmów i odpowiedzi na alarmy (w tle, z oknem "zajętości")
 */
public class AlarmManager {

    /**
     * Called on the main thread for every finished send, OK or not, but only while the fragment is
     * still attached.
     */
    public interface OnAlarmResultListener {
        void onResult(Alarm alarm, ApiSendStatus status);
    }

    private final Fragment fragment;
    private final OnAlarmResultListener listener;
    /**
     * Holds whichever dialog was shown last, the confirmation or the progress dialog. Each new
     * dialog replaces the reference, so dismissDialog reaches only the latest one.
     */
    private AlertDialog dialog;

    public AlarmManager(Fragment fragment, Handler handler) {
        this(fragment, handler, null);
    }

    public AlarmManager(Fragment fragment, Handler handler, OnAlarmResultListener listener) {
        this.fragment = fragment;
        this.listener = listener;
    }

    /**
     * Tworzy alarm (lub test gotowości) w miejscu, w którym znajduje się użytkownik.
     */
    public void sendAlarm(boolean manualSync, AlarmKind kind, String description) {
        Alarm alarm = new Alarm();
        alarm.setKind(kind);
        alarm.setDescription(description);
        send(alarm, null, manualSync);
    }

    /**
     * Tworzy alarm we wskazanym miejscu.
     */
    public void sendAlarm(boolean manualSync, LatLong position, String description) {
        Alarm alarm = new Alarm();
        alarm.setKind(AlarmKind.MOBILE);
        // Coordinates come from the given map position; the other overload sets no coordinates on
        // its Alarm.
        alarm.setLatitude(position.latitude);
        alarm.setLongitude(position.longitude);
        alarm.setDescription(description);
        send(alarm, null, manualSync);
    }

    public void sendAlarmStatus(Alarm alarm, AlarmNotificationStatus status) {
        // Answers are always sent with manualSync true.
        send(alarm, status, true);
    }

    public void showSendAlarmStatusDialog(final Alarm alarm, final AlarmNotificationStatus status) {
        Context context = new ContextThemeWrapper(fragment.getActivity(), R.style.AppTheme_Dialog);
        View viewConfirm = LayoutInflater.from(context).inflate(R.layout.dialog_yes_no, new LinearLayout(context));
        // COMBAT_TEST alarms get the readiness-test wording and every other kind gets the alarm
        // wording. Any status other than CONFIRMED gets the decline text.
        boolean test = alarm.getKind() == AlarmKind.COMBAT_TEST;
        int answer = status == AlarmNotificationStatus.CONFIRMED
                ? (test ? R.string.combat_test_notification_confirm : R.string.alarm_notification_confirm)
                : (test ? R.string.combat_test_notification_decline : R.string.alarm_notification_decline);

        // Because the dialog is not cancelable, it closes only through the Yes or No buttons wired
        // below.
        dialog = new AlertDialog.Builder(context)
                .setView(viewConfirm)
                .setCancelable(false)
                .setTitle(R.string.confirmation)
                .setMessage("Czy na pewno chcesz odpowiedzieć \"" + context.getString(answer) + "\"?")
                .create();

        viewConfirm.findViewById(R.id.buttonYes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The confirmation is closed before sending, and send then replaces the dialog
                // field with the progress dialog.
                dialog.dismiss();
                sendAlarmStatus(alarm, status);
            }
        });
        viewConfirm.findViewById(R.id.buttonNo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    public void dismissDialog() {
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
    }

    /**
     * Wysyła alarm (status == null) lub status alarmu.
     */
    private void send(Alarm alarm, AlarmNotificationStatus status, boolean manualSync) {
        // With a status and a COMBAT_TEST alarm this gives "statusu testu gotowości"; with no
        // status and any other kind it gives "alarmu". The same text is used in the progress
        // message and in the failure toast.
        String name = (status != null ? "statusu " : "") + (alarm.getKind() != AlarmKind.COMBAT_TEST ? "alarmu" : "testu gotowości");

        // Pokaż okno "zajętości"
        dialog = new ProgressDialog(fragment.getActivity());
        // The progress dialog is stored in the shared field so dismissDialog can close it too.
        dialog.setTitle("Wysyłanie");
        dialog.setMessage("Trwa wysyłanie " + name + "...");
        dialog.show();

        // The task receives this exact dialog, so it closes the right one even if the field has
        // been replaced meanwhile.
        new SendAlarmTask(dialog, status, manualSync, name).execute(alarm);
    }

    private class SendAlarmTask extends AsyncTask<Alarm, Void, ApiSendStatus> {

        private final Context context;
        /**
         * The fragment is held weakly so a finished task does not keep it alive. onPostExecute
         * checks that it still exists and is added before touching the UI.
         */
        private final WeakReference<Fragment> fragmentWeakRef;
        private final AlertDialog busyDialog;
        private final AlarmNotificationStatus status;
        private final boolean manualSync;
        private final String name;
        private Alarm alarm;

        public SendAlarmTask(AlertDialog busyDialog, AlarmNotificationStatus status, boolean manualSync, String name) {
            // The activity is captured on the main thread when the task is created and may be null
            // if the fragment is already detached; onPostExecute checks for that.
            this.context = fragment.getActivity();
            this.fragmentWeakRef = new WeakReference<>(fragment);
            this.busyDialog = busyDialog;
            this.status = status;
            this.manualSync = manualSync;
            this.name = name;
        }

        @Override
        protected ApiSendStatus doInBackground(Alarm... params) {
            // Only the first Alarm passed to execute is used. It is kept so the listener can
            // receive it together with the result.
            alarm = params[0];
            return status == null
                    ? Operations.getInstance().sendAlarm(alarm, manualSync)
                    : Operations.getInstance().sendAlarmStatusSync(alarm, status, manualSync);
        }

        @Override
        protected void onPostExecute(ApiSendStatus result) {
            // If the fragment has been detached or collected, nothing below runs, including
            // closing the busy dialog and calling the listener.
            if (context != null && fragmentWeakRef.get() != null && fragmentWeakRef.get().isAdded()) {
                // Zamknij okno "zajętości"
                if (busyDialog.isShowing())
                    busyDialog.dismiss();

                // Powodzenie pokazuje już Operations (tekst sukcesu datagramu)
                if (result == ApiSendStatus.NETWORK_ERROR)
                    Toast.makeText(context, "Brak połączenia z API!\nProszę spróbować później...", Toast.LENGTH_LONG).show();
                else if (result != ApiSendStatus.OK)
                    Toast.makeText(context, "Błąd wysyłania " + name + "!", Toast.LENGTH_LONG).show();

                // The listener runs after the toasts and also receives OK results.
                if (listener != null)
                    listener.onResult(alarm, result);
            }
        }
    }
}
