/*
 * Shows one stored password with its username and note, titled by its label. newInstance flattens
 * the Password into a four-string argument array, onCreate rebuilds it, and onCreateDialog lays it
 * out, hiding empty rows. When the soft keyboard is enabled, a third button puts the username and
 * password into the shared ActiveKeyboard state and shows a notification, leaving the dialog open.
 */
package at.drasaro.pwsafe.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import at.drasaro.pwsafe.R;
import at.drasaro.pwsafe.activities.AppPwSafe;
import at.drasaro.pwsafe.keyboard.state.ActiveKeyboard;
import at.drasaro.pwsafe.keyboard.state.KeyboardCredentials;
import at.drasaro.pwsafe.model.Password;
import at.drasaro.pwsafe.util.KeyboardNotifier;

/**
 * This dialog is shown if the user wants to look at a stored password.
 * 
 */
public class ShowPasswordDialog extends DialogFragment {
	
	/**
	 * Rebuilt in onCreate from the arguments that newInstance sets, so that a dialog which the
	 * system recreates has it too; both the layout and the provide button read from it.
	 */
	private Password entry;
	
	public static ShowPasswordDialog newInstance(Password pw) {
		ShowPasswordDialog f = new ShowPasswordDialog();
		Bundle args = new Bundle();
		// The order is label, password, username, note; onCreate reads the same indices, so both
		// places must change together.
		args.putStringArray("entry", new String[] {pw.getLabel(), pw.getPassword(), pw.getUsername(), pw.getNote()});
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String[] fields = getArguments().getStringArray("entry");
		entry = new Password(fields[0], fields[1]);
		entry.setUsername(fields[2]);
		entry.setNote(fields[3]);
	}
	
	@SuppressLint("InflateParams")
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View container = inflater.inflate(R.layout.dialog_show_password, null, false);
		
		((TextView) container.findViewById(R.id.TVSPPassword)).setText(entry.getPassword());
		
		// A null or empty username hides the whole row, label included, not just the value.
		if(TextUtils.isEmpty(entry.getUsername())) {
			container.findViewById(R.id.LLSPUsernameContainer).setVisibility(View.GONE);
		} else {
			((TextView) container.findViewById(R.id.TVSPUsername)).setText(entry.getUsername());
		}
		
		// The note row follows the same rule.
		if(TextUtils.isEmpty(entry.getNote())) {
			container.findViewById(R.id.LLSPNoteContainer).setVisibility(View.GONE);
		} else {
			((TextView) container.findViewById(R.id.TVSPNote)).setText(entry.getNote());
		}
		
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(entry.getLabel())
                .setView(container)
        		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dismiss();
                    }
                });
                
        
        // Without the enabled soft keyboard no provide button is added.
        if (AppPwSafe.isSoftKeyboardEnabled(getActivity())) {
			builder.setNeutralButton(R.string.provide_pw, null); // will be overridden in #onStart
		}
        
        return builder.create();
    }
	
	@Override
	public void onStart() {
		super.onStart();
		
		AlertDialog dialog = (AlertDialog) getDialog();
        if(dialog != null) {
			Button provideButton = dialog.getButton(Dialog.BUTTON_NEUTRAL);
			// Set here rather than in the builder so that a click keeps the dialog open and can be
			// repeated.
			provideButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Replaces whatever credentials the keyboard held before with this entry's
					// username and password.
					ActiveKeyboard.current = new KeyboardCredentials(entry.getUsername(), entry.getPassword());
					KeyboardNotifier.show(getActivity());
					// The long toast confirms the handover, since the dialog itself does not
					// change.
					Toast.makeText(getActivity(), getString(R.string.pw_provided), Toast.LENGTH_LONG).show();
				}
			});
        }
	}
	

}
