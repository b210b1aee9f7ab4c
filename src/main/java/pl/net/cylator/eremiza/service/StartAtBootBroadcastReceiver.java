/*
 * On device boot, when the auto-start setting is on and the service is not running, logs the saved
 * user in on a background task, or opens the login screen when no user is saved. Auto-start
 * defaults to off here, and any exception is only logged.
 */
package pl.net.cylator.eremiza.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import pl.net.cylator.eremiza.LoginActivity;
import pl.net.cylator.eremiza.R;
import pl.net.cylator.eremiza.framework.DatabaseAdapter;
import pl.net.cylator.eremiza.framework.Utils;
import pl.net.cylator.eremiza.model.User;
import pl.net.cylator.eremiza.model.enums.BsisKind;
import pl.net.cylator.eremiza.model.enums.Permission;

public class StartAtBootBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Accepts a quick-boot power-on action as well as the standard boot action.
		if(				Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())
				|| "android.intent.action.QUICKBOOT_POWERON".equals(intent.getAction()))// Przeładowanie telefonu podczas działania w tle
		{
			try
			{
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

				if (prefs.getBoolean(context.getString(R.string.AUTO_START_SETTING), false) && !TerminalService.isRunning()) {
					User currentUser = new DatabaseAdapter(context).getCurrentUser();
					if (currentUser != null) {
						// Gets the same fields from the saved user as the phone-state receiver's
						// login.
						BackgroundLoginTask loginTask = new BackgroundLoginTask(context, prefs, true, false);
						loginTask.execute(
													currentUser.getLogin(), 
													currentUser.getPasswordHash(), 
													currentUser.getCcOrgId(), 
													currentUser.getBsisId(), 
													currentUser.getBsisOuId(), 
													currentUser.getBsisKind() == BsisKind.VEHICLE,
													currentUser.hasPermission(Permission.SHOW_DESCRIPTION));
					} else {
						Intent startIntent = new Intent(context, LoginActivity.class);
						// NEW_TASK is required to start an activity from a receiver's context.
						startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			            context.startActivity(startIntent);
					}
				}
			} catch(Exception ex) {
				Utils.log(ex);
			}
		}
	}
}
