/*
 * Routes a launch either straight to MainActivity or, when the intent carries an "alarm_call"
 * extra, through a wait for network access followed by a background login. In the alarm path a
 * yes/no dialog offers to open the data or wireless settings, while a connectivity broadcast
 * receiver waits for a connection, starts BackgroundLoginTask with the stored user's credentials
 * and finishes the activity. The receiver, the dialog and the isStarting flag are created in
 * onCreate, used by the callbacks and released in onDestroy. Without the extra, this activity's
 * extras are passed on to MainActivity after a 250 ms delay.
 */
package pl.net.cylator.eremiza;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import pl.net.cylator.eremiza.framework.Connectivity;
import pl.net.cylator.eremiza.framework.DatabaseAdapter;
import pl.net.cylator.eremiza.framework.Operations;
import pl.net.cylator.eremiza.model.User;
import pl.net.cylator.eremiza.model.enums.BsisKind;
import pl.net.cylator.eremiza.model.enums.Permission;
import pl.net.cylator.eremiza.service.BackgroundLoginTask;

public class PassThroughActivity extends AppCompatActivity {

    private BroadcastReceiver connectivityBroadcastReceiver;
    /**
     * Set by the receiver before it starts a login, so that further connectivity broadcasts
     * arriving before finish() takes effect do not start a second task.
     */
    private volatile boolean isStarting;
    private AlertDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen is woken and the keyguard dismissed only when a current user exists and is
        // not of the VEHICLE kind.
        if (Operations.getInstance().getCurrentUser() != null && Operations.getInstance().getCurrentUser().getBsisKind() != BsisKind.VEHICLE) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        setContentView(R.layout.activity_pass_through);
        if (getIntent() != null && getIntent().hasExtra("alarm_call")) {
            // This value sets the last two BackgroundLoginTask arguments: true gives (false, true)
            // and false gives (true, false).
            final boolean isCallAnswered = getIntent().getBooleanExtra("alarm_call", false);
            TextView textView = (TextView) findViewById(R.id.textViewMessage);
            textView.setText("Oczekiwanie na włączenie dostępu do internetu.");
            ContextThemeWrapper ctw = new ContextThemeWrapper( this, R.style.AppTheme_Dialog );
            final View layout = LayoutInflater.from(ctw).inflate(R.layout.dialog_yes_no, new LinearLayout(ctw));

            // Not cancelable, so the back key cannot close it and only the yes or no button does.
            dialog = new AlertDialog.Builder(ctw)
                    .setView(layout)
                    .setCancelable(false)
                    .setTitle(R.string.confirmation)
                    .setMessage("Wykryto alarm z systemu e-Remiza.\nAby pobrać dane aplikacja wymaga połączenia z internetem.\nCzy chcesz włączyć Internet?")
                    .create();

            Button yesButton = (Button) layout.findViewById(R.id.buttonYes);
            yesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The activity stays alive while the user is in settings, so the receiver
                    // keeps listening for the connection.
                    if (dialog.isShowing()) dialog.dismiss();
                    try {
                        Intent intent = new Intent();
                        intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.Settings$DataUsageSummaryActivity"));
                        startActivity(intent);
                    } catch (Exception e) {
                        // Mobile data settings screen not available, fall back to wireless settings
                        e.printStackTrace();
                        startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
                    }

                }
            });
            Button noButton = (Button) layout.findViewById(R.id.buttonNo);
            noButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (dialog.isShowing()) dialog.dismiss();
                    // Finishing leads to onDestroy, which unregisters the receiver, so no login is
                    // started.
                    finish();
                }
            });
            dialog.show();

            connectivityBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // CONNECTIVITY_ACTION is a sticky broadcast, so this can run right after
                    // registration if a connection already exists.
                    if (!isStarting && Connectivity.isConnected(PassThroughActivity.this)) {
                        isStarting = true;

                        // The user comes from the local database rather than the Operations
                        // singleton; with no stored user no login starts, but the activity still
                        // finishes.
                        User user = new DatabaseAdapter(PassThroughActivity.this).getCurrentUser();
                        if (user != null) {
                            new BackgroundLoginTask(PassThroughActivity.this,
                                    PreferenceManager.getDefaultSharedPreferences(PassThroughActivity.this),
                                    !isCallAnswered,
                                    isCallAnswered)
                                    .execute(user.getLogin(), user.getPasswordHash(), user.getCcOrgId(), user.getBsisId(),
                                            user.getBsisOuId(),
                                            user.getBsisKind() == BsisKind.VEHICLE,
                                            user.hasPermission(Permission.SHOW_DESCRIPTION));
                        }
                        finish();
                    }
                }
            };

            registerReceiver(connectivityBroadcastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        } else {
            // The Handler uses the main thread's looper, so run() executes on the UI thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                    // If a MainActivity is already in the task, the activities above it are
                    // cleared.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtras(getIntent());
                    startActivity(intent);
                    finish();
                }
            }, 250);
        }
    }

    @Override
    protected void onDestroy() {
        // The receiver exists only in the alarm path, so it is unregistered only when it was
        // registered.
        if (connectivityBroadcastReceiver != null) {
            unregisterReceiver(connectivityBroadcastReceiver);
        }
        // Dismissing here keeps the dialog's window from outliving the destroyed activity.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        super.onDestroy();
    }
}
