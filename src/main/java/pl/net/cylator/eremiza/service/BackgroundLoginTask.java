/*
 * Logs in off the UI thread and, on success, starts the app core and launches a data sync.
 * doInBackground reads positional params, configures the Operations singleton with a config built
 * from prefs and those params, then logs in. onPostExecute runs on the UI thread and, only for an
 * OK result, calls Operations.start and then startSync. startSync runs the catalog, alarm, chat
 * and note syncs on a new thread and may start TerminalService for position reporting. The static
 * FCM flag in ERemizaFirebaseMessagingService is shared state: it is cleared before start and
 * sync, and every path through startSync sets it back to true.
 */
package pl.net.cylator.eremiza.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import pl.net.cylator.eremiza.R;
import pl.net.cylator.eremiza.framework.ApiGetResponse;
import pl.net.cylator.eremiza.framework.ApiSendStatus;
import pl.net.cylator.eremiza.framework.Connectivity;
import pl.net.cylator.eremiza.framework.Operations;
import pl.net.cylator.eremiza.framework.Utils;
import pl.net.cylator.eremiza.model.User;
import pl.net.cylator.eremiza.model.enums.AlarmCallStatus;
import pl.net.cylator.eremiza.model.enums.BsisKind;

// 1. username
// 2. passwordHash
// 3. ccOrgId or null
// 4. bsisId or null
// 5. bsisOuId or null
// 6. and 7. optional Boolean flags: carMode, showDescription
public class BackgroundLoginTask extends AsyncTask<Object, Void, ApiGetResponse> {

    private final Context context;
    /**
     * Passed unchanged to synchronizeAlarms.
     */
    private final boolean showAlarmConfirmation;
    /**
     * Lets startSync launch TerminalService, but only if the AUTO_POSITION_REPORTING_SETTING
     * preference (default true) also allows it.
     */
    private final boolean startPositionReporting;
    /**
     * Used both to build the login config and to read the position-reporting setting.
     */
    private final SharedPreferences prefs;

    public BackgroundLoginTask(final Context context, final SharedPreferences prefs, final boolean showAlarmConfirmation, final boolean startPositionReporting) {
        this.prefs = prefs;
        this.context = context;
        this.showAlarmConfirmation = showAlarmConfirmation;
        this.startPositionReporting = startPositionReporting;
    }

    /**
     * Returns at once: the syncs run on their own thread, while the service start happens on the
     * calling thread just after that thread is launched, so the two can overlap.
     */
    public void startSync() {
        if (Connectivity.isConnected(context)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // FCM handling stays off for the whole sync; the finally turns it back on
                        // even when a sync call throws.
                        ERemizaFirebaseMessagingService.setCanProcessFCM(false);
                        Operations.getInstance().synchronizeCatalogs();
                        // Read after catalog sync; may be null, and each user-dependent step
                        // checks for that.
                        final User u = Operations.getInstance().getCurrentUser();
                        if (u != null && u.getCcOrgId() != null) {
                            Operations.getInstance().synchronizeCcNotifications();
                        }
                        Operations.getInstance().synchronizeAlarms(showAlarmConfirmation);
                        Operations.getInstance().synchronizeFileDbAddress();
                        Operations.getInstance().synchronizeChatMessages();
                        // Notes and admin data are synced only for person accounts, and admin data
                        // only when getOrgAdmin is true.
                        if (u != null && u.getBsisKind() == BsisKind.PERSON) {
                            Operations.getInstance().synchronizeNotes();
                            if (u.getOrgAdmin())
                                Operations.getInstance().synchronizeAdmin();
                        }
                    } finally {
                        ERemizaFirebaseMessagingService.setCanProcessFCM(true);
                    }
                }
            }).start();
            // Starts TerminalService with alarm_call set to the ANSWERED code (1); a failure to
            // start is logged, not thrown.
            if (this.startPositionReporting && prefs.getBoolean(context.getString(R.string.AUTO_POSITION_REPORTING_SETTING), true)) {
                try {
                    final Intent serviceIntent = new Intent(context, TerminalService.class);
                    serviceIntent.putExtra("alarm_call", AlarmCallStatus.ANSWERED.getNumber());
                    context.startService(serviceIntent);
                } catch (Exception e) {
                    Utils.log(e);
                }
            }
        } else {
            // Nothing syncs without a connection, but the flag is still restored, so a false value
            // set by onPostExecute does not stay false.
            ERemizaFirebaseMessagingService.setCanProcessFCM(true);
        }
    }

    @Override
    protected ApiGetResponse doInBackground(Object... params) {
        ApiGetResponse response = null;
        try {
            // Params 0 and 1 are required; a shorter array or a null entry throws, gets logged,
            // and yields null.
            String username = params[0].toString();
            String passwordHash = params[1].toString();
            Long ccOrgId = null, bsisId = null, bsisOuId = null;
            boolean carMode = false, showDescription = false;
            // Each optional param is used only if it has the expected type; an Integer given for
            // ccOrgId, for example, silently leaves it null.
            if (params.length > 2) {
                Object param = params[2];
                if (param instanceof Long)
                    ccOrgId = (Long) param;
            }
            if (params.length > 3) {
                Object param = params[3];
                if (param instanceof Long)
                    bsisId = (Long) param;
            }
            if (params.length > 4) {
                Object param = params[4];
                if (param instanceof Long)
                    bsisOuId = (Long) param;
            }
            if (params.length > 5) {
                Object param = params[5];
                if (param instanceof Boolean)
                    carMode = (Boolean) param;
            }
            if (params.length > 6) {
                Object param = params[6];
                if (param instanceof Boolean)
                    showDescription = (Boolean) param;
            }
            // Operations is configured first, then login runs on the same singleton with prefs.
            Operations.getInstance().setUp(context.getApplicationContext(), Utils.createConfig(prefs, context.getResources(), username, passwordHash, ccOrgId, bsisId, bsisOuId, carMode, showDescription), true);
            response = Operations.getInstance().login(prefs, username, passwordHash);
        } catch (Exception e) {
            Utils.log(e);
        }
        return response;
    }

    @Override
    protected void onPostExecute(ApiGetResponse response) {
        // Only an OK result goes on; null or any other status leaves everything untouched,
        // including the FCM flag.
        if (response != null && response.getResult() == ApiSendStatus.OK) {
            // If start throws, the flag is restored and the error logged, but startSync still runs
            // and clears the flag again on its own thread.
            ERemizaFirebaseMessagingService.setCanProcessFCM(false);
            try {
                Operations.getInstance().start(context.getApplicationContext());
            } catch (Exception e1) {
                ERemizaFirebaseMessagingService.setCanProcessFCM(true);
                Utils.log(e1);
            }
            startSync();
        }
    }
}
