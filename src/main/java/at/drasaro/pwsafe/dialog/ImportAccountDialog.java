/*
 * Asks the user to confirm an account import using InfoDialog's layout and buttons; OK notifies
 * the VaultListener given to newInstance, and Cancel only closes the dialog.
 */
package at.drasaro.pwsafe.dialog;

import android.content.DialogInterface;
import android.os.Bundle;

import at.drasaro.pwsafe.R;
import at.drasaro.pwsafe.listener.VaultListener;

/**
 * This dialog asks the user to confirm importing an account.
 */
public class ImportAccountDialog extends InfoDialog {

	private VaultListener callback;

	public static ImportAccountDialog newInstance(VaultListener callback) {
		ImportAccountDialog f = new ImportAccountDialog();
		f.callback = callback;
		return f;
	}

	@Override
	protected void onPositiveClick(DialogInterface dialog) {
		// The listener is set only through newInstance, so without one OK just closes the dialog.
		if (callback != null) {
			callback.onImportAccount();
		}
		dismiss();
	}

	@Override
	protected void onNegativeClick(DialogInterface dialog) {
		dismiss();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set after super.onCreate and before InfoDialog builds the dialog, which reads both
		// fields.
		title = getString(R.string.import_account);
		message = getString(R.string.hint_import_account);
	}
}
