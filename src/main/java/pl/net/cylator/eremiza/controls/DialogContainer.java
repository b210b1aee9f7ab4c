/*
 * Holds one AlertDialog at a time: setDialog dismisses the previous one if it is showing, and show
 * and dismiss ignore a null dialog.
 */
package pl.net.cylator.eremiza.controls;

import android.app.AlertDialog;

/**
 * Klasa do przechowywania okna dialogowego
 */
public class DialogContainer {
	private AlertDialog dialog;

	public AlertDialog getDialog() {
		return dialog;
	}

	public void setDialog(AlertDialog dialog) {
		dismiss();
		this.dialog = dialog;
	}

	public void show() {
		if (dialog != null) {
			dialog.show();
		}
	}

	public void dismiss() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}
}
