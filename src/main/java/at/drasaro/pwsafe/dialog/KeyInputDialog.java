/*
 * Asks for a key of at least four characters and hands it, together with the bytes set through
 * setData, to the BackupListener from newInstance. When no PIN type was set through setPinType,
 * the user may instead tick a no-key box, which disables the field and sends a fixed value. The
 * setters must be called before the dialog is built, since onCreateDialog reads pinType. The OK
 * check is installed in onStart so that a short key keeps the dialog open.
 */
package at.drasaro.pwsafe.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import at.drasaro.pwsafe.R;
import at.drasaro.pwsafe.listener.BackupListener;
import at.drasaro.pwsafe.util.BackupTypes;

/**
 * This dialog asks the user for a key, which is then passed on to the listener
 * together with the given data.
 * 
 */
public class KeyInputDialog extends DialogFragment {
	private BackupListener callback;
	private BackupTypes.BackupType pinType;
	private byte[] data;

	private EditText keyInput;
	private CheckBox noKeyCheckBox;

	public static KeyInputDialog newInstance(BackupListener callback) {
		KeyInputDialog k = new KeyInputDialog();
		k.callback = callback;
		return k;
	}

	public void setPinType(BackupTypes.BackupType pinType) {
		this.pinType = pinType;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View container = inflater.inflate(R.layout.dialog_key, null, false);

		TextView hint = container.findViewById(R.id.TVPin4Tag);
		// With a PIN type the hint names it and the no-key box is hidden below, so a key has to be
		// typed.
		hint.setText(pinType != null ? String.format(getString(R.string.pin_necessary), pinType) : getString(R.string.pin_question));

		keyInput = container.findViewById(R.id.ETKeyInput);
		noKeyCheckBox = container.findViewById(R.id.CBNoKey);

		// Once the field gains focus the soft keyboard is asked to show, so the user can type at
		// once.
		keyInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus) {
					getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
				}
			}
		});

		if (pinType != null) {
			noKeyCheckBox.setVisibility(View.GONE);
		} else {
			noKeyCheckBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// A ticked box disables the field, and the OK handler then ignores its text.
					keyInput.setEnabled(!((CheckBox) view).isChecked());
				}
			});
		}

		// A null listener here still creates the OK button, which onStart fetches and gives its
		// own listener.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setView(container).setPositiveButton(R.string.ok, null)
		// will be overridden
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						dismiss();
					}
				});

		return builder.create();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// DialogFragment builds the dialog before this runs, so keyInput is normally set, and the
		// focus request then fires the keyboard listener.
		if (keyInput != null) {
			keyInput.requestFocus();
		}
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
		AlertDialog dialog = (AlertDialog) getDialog();
		if (dialog != null) {
			Button okButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
			// A listener set on the button itself replaces AlertDialog's own handler, which would
			// close the dialog after any click.
			okButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Example: "abc" with the box unticked shows a toast and the dialog stays;
					// "abcd" passes.
					if (!noKeyCheckBox.isChecked() && keyInput.getText().toString().length() < 4) {
						Toast.makeText(getActivity(), getString(R.string.toshortkey), Toast.LENGTH_SHORT).show();
					} else {
						if (callback != null) {
							// A ticked box sends the string "10000" in place of the typed key.
							callback.onKeyEntered(noKeyCheckBox.isChecked() ? Integer.toString(10000) : keyInput
									.getText().toString(), data);
						}
						dismiss();
					}
				}
			});
		}
	}
}
