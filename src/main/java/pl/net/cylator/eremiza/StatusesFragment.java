/*
 * Shows four buttons, one per status event, lets the user confirm and send a status, and colours
 * each button by the state of that event's latest status. A click opens a yes/no dialog; on yes
 * the button turns pending and Operations sends the status stamped with the current time. Send
 * results arrive through a listener that is registered with Operations in onActivityCreated and
 * removed in onDestroyView. Its callback posts onto the handler made in onCreate, then either
 * updates one button or rereads every state from the database. The buttons are looked up in
 * onCreateView, so setHandlers and checkButtonStates rely on that having run first.
 */
package pl.net.cylator.eremiza;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import pl.net.cylator.eremiza.events.IStatusSentListener;
import pl.net.cylator.eremiza.events.StatusEventObject;
import pl.net.cylator.eremiza.framework.ApiSendStatus;
import pl.net.cylator.eremiza.framework.DatabaseAdapter;
import pl.net.cylator.eremiza.framework.Operations;
import pl.net.cylator.eremiza.framework.Utils;
import pl.net.cylator.eremiza.model.Status;
import pl.net.cylator.eremiza.model.enums.StatusEvent;
import pl.net.cylator.eremiza.model.enums.StatusState;

public class StatusesFragment extends Fragment {

	private AlertDialog dialog;
	private Button buttonEvent2;
	private Button buttonEvent3;
	private Button buttonEvent4;
	private Button buttonEvent5;
	/**
	 * Formats the acquire time shown under a button label as day-month-year hour:minute in the
	 * device's default locale.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.getDefault());
	private Handler handler;
	
	/**
	 * Posting to the handler keeps all button changes on the thread that created the handler in
	 * onCreate.
	 */
	private IStatusSentListener statusSentListener = new IStatusSentListener() {
		@Override
		public void onNewStatusSent(final StatusEventObject e) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// A result carrying a status updates only that event's button: an OK send
					// status gives SET (green), any other gives ERROR (red). Without a status,
					// every button is recomputed from the database.
					if (e.getStatus() != null) {
						changeButtonState(
							e.getStatus().getStatusEvent(),
							e.getSendStatus() == ApiSendStatus.OK ? StatusState.SET : StatusState.ERROR,
							e.getStatus().getAquireTime());
					} else {
						checkButtonStates();
					}
				}
			});
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this flag the fragment's onCreateOptionsMenu is not called, so the
		// clear-statuses item would not appear.
		setHasOptionsMenu(true);
		handler = new Handler();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs after onCreateView, so the button fields are already set; the initial state is read
		// from the database before live updates start arriving.
		setHandlers();
		checkButtonStates();
		Operations.getInstance().addStatusSentListener(statusSentListener);
		// After a 50 ms delay, hides the soft keyboard for this view's window; the null checks
		// cover the fragment being detached or its view gone by the time the runnable runs.
		handler.postDelayed(new Runnable() {
			public void run() {
				if (getActivity() != null) {
		        	InputMethodManager inputMethodManager =
		        		(InputMethodManager)getActivity().getSystemService(
		        			Context.INPUT_METHOD_SERVICE);
		        	if (inputMethodManager != null
		        	&& getView() != null
		        	&& getView().getWindowToken() != null) {
		        		inputMethodManager.hideSoftInputFromWindow(
		        			getView().getWindowToken(), 0);
		        	}
				}
			}
		}, 50);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_statuses, container,
				false);
		
		// The initial labels are the bare enum text; changeButtonState later rewrites the same
		// text, adding the acquire time when there is one.
		buttonEvent2 = (Button) rootView.findViewById(R.id.buttonEvent2);
		buttonEvent2.setText(StatusEvent.EVENT_2.toString());
		buttonEvent3 = (Button) rootView.findViewById(R.id.buttonEvent3);
		buttonEvent3.setText(StatusEvent.EVENT_3.toString());
		buttonEvent4 = (Button) rootView.findViewById(R.id.buttonEvent4);
		buttonEvent4.setText(StatusEvent.EVENT_4.toString());
		buttonEvent5 = (Button) rootView.findViewById(R.id.buttonEvent5);
		buttonEvent5.setText(StatusEvent.EVENT_5.toString());
		return rootView;
	}
	
	@Override
	public void onDestroyView() {
		// Unregistering before the view is torn down stops callbacks from touching buttons that no
		// longer belong to a live view, and the open dialog is closed so it does not outlive the
		// fragment.
		Operations.getInstance().removeStatusSentListener(statusSentListener);
	    if (dialog != null && dialog.isShowing()) {
	        dialog.dismiss();
	    }
	    super.onDestroyView();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.statuses, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the clear-statuses item is handled here; other items go to the superclass.
		if (item.getItemId() == R.id.action_clear_statuses) {
			Operations.getInstance().clearStatuses();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * PENDING disables the button so the same status cannot be sent again while a send is under
	 * way; ERROR, SET and NEW re-enable it. NEW passes null to Utils instead of a colour.
	 */
	public static void changeButtonColor(Button button, StatusState storageState) {
		switch (storageState) {
		case ERROR:
			button.setEnabled(true);
			Utils.changeButtonColor(button, Color.RED);
			break;
			
		case SET:
			button.setEnabled(true);
			Utils.changeButtonColor(button, Color.GREEN);
			break;
			
		case PENDING:
			button.setEnabled(false);
			Utils.changeButtonColor(button, Color.YELLOW);
			break;
			
		case NEW:
			button.setEnabled(true);
			Utils.changeButtonColor(button, null);
			break;
		}
	}
	
	private void setHandlers() {
		buttonEvent2.setOnClickListener(new ButtonEvent2OnClickListener());
		buttonEvent3.setOnClickListener(new ButtonEvent3OnClickListener());
		buttonEvent4.setOnClickListener(new ButtonEvent4OnClickListener());
		buttonEvent5.setOnClickListener(new ButtonEvent5OnClickListener());
	}
	
	private class ButtonEvent2OnClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			sendStatus(StatusEvent.EVENT_2);
		}
	}
	
	private class ButtonEvent3OnClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			sendStatus(StatusEvent.EVENT_3);
		}
	}
	
	private class ButtonEvent4OnClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			sendStatus(StatusEvent.EVENT_4);
		}
	}
	
	private class ButtonEvent5OnClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			sendStatus(StatusEvent.EVENT_5);
		}
	}
	
	private void sendStatus(final StatusEvent status) {
		// The themed wrapper styles both the inflated yes/no layout and the dialog.
		final Context contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.AppTheme_Dialog);
		LayoutInflater inflater = LayoutInflater.from(contextThemeWrapper);
		// The two-argument inflate attaches the layout to the new LinearLayout and returns that
		// LinearLayout, which becomes the dialog's view.
		View promptsView = inflater.inflate(R.layout.dialog_yes_no, new LinearLayout(contextThemeWrapper));
		
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(contextThemeWrapper);
		alertDialogBuilder.setView(promptsView);
		// Not cancelable, so only the yes/no buttons in the custom view close the dialog.
		alertDialogBuilder
			.setCancelable(false)
			.setTitle(R.string.confirmation)
			.setMessage("Czy na pewno chcesz wysłać status \"" + status.toString() + "\"?");
			
		// Each call overwrites the field; only the most recently built dialog is dismissed in
		// onDestroyView.
		dialog = alertDialogBuilder.create();
		
		promptsView.findViewById(R.id.buttonYes).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				// One timestamp is used for both the button text and the send, so the pending
				// label shows exactly the time that was sent.
				Date sendDate = Calendar.getInstance().getTime();
				// The button goes yellow and disabled before the send starts, so a fast result
				// callback can still override it with SET or ERROR.
				changeButtonState(status, StatusState.PENDING, sendDate);
				Operations.getInstance().sendStatus(status, sendDate);
			}
		});
		promptsView.findViewById(R.id.buttonNo).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			}
		});
		dialog.show();
	}
	
	private void checkButtonStates() {
		// With no current user nothing is changed and the buttons keep their current look.
		if (Operations.getInstance().getCurrentUser() != null) {
			DatabaseAdapter dbAdapter = new DatabaseAdapter(getActivity());
			List<Status> statuses = dbAdapter.getStatuses(
				Operations.getInstance().getCurrentUser().getBsisId());
			// For each event, the first stored status with that event decides its button; an event
			// with no stored status is reset to NEW with no time.
			for (StatusEvent event : StatusEvent.values()) {
				boolean found = false;
				for (Status status : statuses) {
					if (status.getStatusEvent() == event) {
						found = true;
						changeButtonState(event, status.getState(), status.getAquireTime());
						break;
					}
				}
				if (!found) {
					changeButtonState(event, StatusState.NEW, null);
				}
			}
		}
	}
	
	/**
	 * A time is appended after a blank line only when it is non-null and the state is not NEW. For
	 * example, SET with a time gives the label, two newlines, then the formatted time, while NEW
	 * gives the label alone even if a time is passed. Events without a case here leave all buttons
	 * untouched.
	 */
	private void changeButtonState(StatusEvent event, StatusState status, Date aquireTime) {
		switch (event) {
		case EVENT_2:
			changeButtonColor(buttonEvent2, status);
			buttonEvent2.setText(
				StatusEvent.EVENT_2.toString()
				+ (aquireTime != null && status != StatusState.NEW ? "\n\n" + sdf.format(aquireTime) : ""));
			break;
			
		case EVENT_3:
			changeButtonColor(buttonEvent3, status);
			buttonEvent3.setText(
				StatusEvent.EVENT_3.toString()
				+ (aquireTime != null && status != StatusState.NEW ? "\n\n" + sdf.format(aquireTime) : ""));
			break;
			
		case EVENT_4:
			changeButtonColor(buttonEvent4, status);
			buttonEvent4.setText(
				StatusEvent.EVENT_4.toString()
				+ (aquireTime != null && status != StatusState.NEW ? "\n\n" + sdf.format(aquireTime) : ""));
			break;
			
		case EVENT_5:
			changeButtonColor(buttonEvent5, status);
			buttonEvent5.setText(
				StatusEvent.EVENT_5.toString()
				+ (aquireTime != null && status != StatusState.NEW ? "\n\n" + sdf.format(aquireTime) : ""));
			break;
		}
	}
}
