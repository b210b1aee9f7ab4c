/*
 * Opens a time picker seeded from an EditText's text and writes the chosen time back with the same
 * SimpleDateFormat. The dialog is routed through the shared DialogContainer, which dismisses its
 * previous dialog first.
 */
package pl.net.cylator.eremiza.controls;

import android.app.TimePickerDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class TimeOnClickListener implements View.OnClickListener {

	private EditText timeEdit;
    private SimpleDateFormat timeFormat;
    private DialogContainer dialogContainer;

	public TimeOnClickListener(EditText timeEdit, SimpleDateFormat timeFormat, DialogContainer dialogContainer)
	{
		this.timeEdit = timeEdit;
		this.timeFormat = timeFormat;
		this.dialogContainer = dialogContainer;
	}

	@Override
	public void onClick(final View v)
    {
        final Calendar timeCal = Calendar.getInstance();
        try
        {
        	// Empty or unparseable text is only logged, and the picker then starts at the current
        	// time.
        	timeCal.setTime(timeFormat.parse(timeEdit.getText().toString()));
        }
        catch (Exception e) {
			e.printStackTrace();
		}
        // The final true argument selects 24-hour mode, matching the HOUR_OF_DAY field read here
        // and written back in onTimeSet.
        dialogContainer.setDialog(new TimePickerDialog(v.getContext(), new TimePickerDialog.OnTimeSetListener() {
        	@Override
            public void onTimeSet(TimePicker view, int hour, int minute)
            {
                // Only hour and minute come from the picker. Seconds and milliseconds are zeroed
                // so a format with seconds shows 00. The date part keeps whatever parsing or the
                // current day gave it.
                timeCal.set(Calendar.HOUR_OF_DAY, hour);
                timeCal.set(Calendar.MINUTE, minute);
                timeCal.set(Calendar.SECOND, 0);
                timeCal.set(Calendar.MILLISECOND, 0);
                timeEdit.setText( timeFormat.format(timeCal.getTime()) );
            }

        }, timeCal.get(Calendar.HOUR_OF_DAY), timeCal.get(Calendar.MINUTE), true));
        dialogContainer.getDialog().show();
	}
}
