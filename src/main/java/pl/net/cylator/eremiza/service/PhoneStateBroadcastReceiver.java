/*
 * Watches phone state to spot calls from a fixed list of alarm numbers and logs the terminal in
 * once such a call ends. On ringing, a suffix match records the start time, and a running service
 * is told at once that an alarm is ringing. Going off-hook marks the alarm call answered. At idle,
 * a running service with a logged-in user gets a synchronous login; otherwise, if auto-start is
 * on, a saved user is logged in or handed to a pass-through screen when the call was answered or
 * rang unanswered for over 25 seconds. The state is static so it survives between separate
 * onReceive calls.
 */
package pl.net.cylator.eremiza.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import pl.net.cylator.eremiza.PassThroughActivity;
import pl.net.cylator.eremiza.R;
import pl.net.cylator.eremiza.framework.Connectivity;
import pl.net.cylator.eremiza.framework.DatabaseAdapter;
import pl.net.cylator.eremiza.framework.Operations;
import pl.net.cylator.eremiza.framework.Utils;
import pl.net.cylator.eremiza.model.User;
import pl.net.cylator.eremiza.model.enums.AlarmCallStatus;
import pl.net.cylator.eremiza.model.enums.BsisKind;
import pl.net.cylator.eremiza.model.enums.Permission;

public class PhoneStateBroadcastReceiver extends BroadcastReceiver {

	/**
	 * Null while the current call is not an alarm call; this null check gates the off-hook and
	 * idle handling.
	 */
	private static Long alarmCallStart;
	private static boolean isCallAnswered;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction())) {
			try
			{
				String phoneState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
				if (TelephonyManager.EXTRA_STATE_RINGING.equals(phoneState)) {
					alarmCallStart = null;
					isCallAnswered = false;
					String incomingNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
					
					String alarmNumbers = "555000111,555000222,555000333";
					// A suffix match lets a number with an added country prefix still match; a
					// missing incoming number never matches.
					for (String alarmNumber: alarmNumbers.split(","))
					{
						if (incomingNumber != null && incomingNumber.endsWith(alarmNumber)) {
							alarmCallStart = Calendar.getInstance().getTimeInMillis();
							break;
						}
					}
					
					if (TerminalService.isRunning() && alarmCallStart != null) {
						Intent startServiceIntent;
						try {
							startServiceIntent = new Intent(context, TerminalService.class);
							startServiceIntent.putExtra("alarm_call", AlarmCallStatus.RINGING.getNumber());
							context.startService(startServiceIntent);
							return;
						} catch (Exception e) {
							Utils.log(e);
						}
					}
				} else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(phoneState)) {
					// Any call answered after a ring sets this, but only when that ring matched an
					// alarm number.
					isCallAnswered = alarmCallStart != null;
				} else if (TelephonyManager.EXTRA_STATE_IDLE.equals(phoneState) && alarmCallStart != null) {
					long callTime = Calendar.getInstance().getTimeInMillis() - alarmCallStart;
					// A call left unanswered for 30 seconds gives 30 > 25 and counts as SOS; 25.9
					// seconds truncates to 25 and does not.
					boolean sos = !isCallAnswered && TimeUnit.MILLISECONDS.toSeconds(callTime) > 25;
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
					
					BackgroundLoginTask loginTask = new BackgroundLoginTask(context, prefs, !isCallAnswered, isCallAnswered);
					// With a running service and a logged-in user, the login runs whether the call
					// was answered or long enough.
					if (TerminalService.isRunning() && Operations.getInstance().getCurrentUser() != null) {
						loginTask.startSync();
					} else if (prefs.getBoolean(context.getString(R.string.ALARM_PHONE_AUTO_START_SETTING), true)) {
						User currentUser = new DatabaseAdapter(context).getCurrentUser();
						if (currentUser != null && (isCallAnswered || sos)) {
							if (Connectivity.isConnected(context)) {
								
								loginTask.execute(
										currentUser.getLogin(), 
										currentUser.getPasswordHash(), 
										currentUser.getCcOrgId(), 
										currentUser.getBsisId(), 
										currentUser.getBsisOuId(), 
										currentUser.getBsisKind() == BsisKind.VEHICLE,
										currentUser.hasPermission(Permission.SHOW_DESCRIPTION));	
							} else {
								// Offline, the answered flag is handed to an activity instead,
								// started in a new task because the context here is not an
								// activity.
								Intent passThroughIntent = new Intent(context, PassThroughActivity.class);
								passThroughIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
								passThroughIntent.putExtra("alarm_call", isCallAnswered);
					            context.startActivity(passThroughIntent);
							}
						}
					}
					// Reset so that a later idle broadcast without a new alarm ring does nothing.
					alarmCallStart = null;
					isCallAnswered = false;
		        }
			}
			catch(Exception e) {
				Utils.log(e);
			}
		}
	}
}
