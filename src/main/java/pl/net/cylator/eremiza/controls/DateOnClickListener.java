/*
 * Opens a date picker seeded from an EditText's text and writes the picked date back with the same
 * SimpleDateFormat. The dialog goes into the shared DialogContainer, which dismisses its previous
 * dialog first.
 */
package pl.net.cylator.eremiza.controls;

import android.app.DatePickerDialog;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DateOnClickListener implements View.OnClickListener {

	private EditText dateEdit;
	private SimpleDateFormat dateFormat;
	private DialogContainer dialogContainer;

	public DateOnClickListener(EditText dateEdit, SimpleDateFormat dateFormat, DialogContainer dialogContainer)
	{
		this.dateEdit = dateEdit;
		this.dateFormat = dateFormat;
		this.dialogContainer = dialogContainer;
	}

	@Override
	public void onClick(final View v)
	{
		final Calendar dateCal = Calendar.getInstance();
        try
        {
        	// Empty or unparseable text is only logged, so the calendar keeps the current moment
        	// and the picker opens on today.
        	dateCal.setTime(dateFormat.parse(dateEdit.getText().toString()));
        }
        catch (Exception e) {
			e.printStackTrace();
		}
        dialogContainer.setDialog(new DatePickerDialog(v.getContext(), new DatePickerDialog.OnDateSetListener() {
        	@Override
            public void onDateSet(DatePicker view, int year, int month, int day)
            {
                // Calendar.set(year, month, day) leaves the existing hour and minute untouched,
                // and month stays zero-based as both the picker and Calendar use it.
                dateCal.set(year, month, day);
                dateEdit.setText( dateFormat.format(dateCal.getTime()) );
            }

        }, dateCal.get(Calendar.YEAR), dateCal.get(Calendar.MONTH), dateCal.get(Calendar.DAY_OF_MONTH)));
        dialogContainer.getDialog().show();
	}
}
