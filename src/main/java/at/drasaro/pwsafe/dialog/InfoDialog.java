/*
 * Base for simple confirm-or-cancel dialogs. Subclasses fill the title, subtitle, message and
 * positiveText fields in their own onCreate after calling super, and onCreateDialog then builds an
 * AlertDialog from them. Button presses go to the two abstract hooks, so each subclass decides
 * what OK and Cancel do, including dismissing the dialog.
 */
package at.drasaro.pwsafe.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import at.drasaro.pwsafe.R;

/**
 * This is the master dialog which is used to show simple information to the user.
 * 
 */
public abstract class InfoDialog extends DialogFragment {
	protected String title;
	protected String subtitle;
	protected String message;
	protected String positiveText;
	protected abstract void onPositiveClick(DialogInterface dialog);
	protected abstract void onNegativeClick(DialogInterface dialog);
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Default label for the OK button; a subclass may replace it after calling super.onCreate.
        positiveText = getString(R.string.ok);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	LayoutInflater inflater = LayoutInflater.from(getActivity());
    	View container = inflater.inflate(R.layout.info_dialog, null, false);
    	

		TextView infoText = container.findViewById(R.id.tv_info_text);
		infoText.setText(message);

		TextView subInfoText = container.findViewById(R.id.tv_subinfo_text);
    	// A null or empty subtitle hides its view with GONE, so the view takes no space.
    	subInfoText.setVisibility(TextUtils.isEmpty(subtitle) ? View.GONE : View.VISIBLE);
    	if (!TextUtils.isEmpty(subtitle)) {
    		subInfoText.setText(subtitle);
    	}

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
		// Without a title the builder is left untitled rather than given an empty one.
		if (!TextUtils.isEmpty(title)) {
			dialogBuilder.setTitle(title);
    	}
		dialogBuilder.setView(container)
			.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    onPositiveClick(dialog);
                }
            })
            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                	onNegativeClick(dialogInterface);
                }
            });
        
        return dialogBuilder.create();
    }
}
