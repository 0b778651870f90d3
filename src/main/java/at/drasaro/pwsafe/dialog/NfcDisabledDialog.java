/*
 * Offers to open the system wireless settings so the user can turn NFC on; Cancel only closes the
 * dialog.
 */
package at.drasaro.pwsafe.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import at.drasaro.pwsafe.R;

/**
 * This dialog is shown if the users phone has the NFC capability but is not currently active.
 * 
 */
public class NfcDisabledDialog extends DialogFragment {
	
	public static NfcDisabledDialog newInstance() {
		return new NfcDisabledDialog();
	}
	
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {	
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle(R.string.nfc_disabled)
				.setMessage(R.string.nfc_disabled_question).setPositiveButton(R.string.enable, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						// The settings screen is started from the host activity, so its result
						// with request code 15 goes to the activity, not to this fragment, which
						// is dismissed right after.
						Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
						// This flag clears the settings screen from the task when the task is
						// reset.
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
						getActivity().startActivityForResult(intent, 15);
						dismiss();
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						dismiss();
					}
				});
		return builder.create();
    }
}
