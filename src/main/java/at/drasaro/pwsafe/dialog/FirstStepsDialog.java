/*
 * Shows a first-steps help text in a dialog with a single OK button. Once the dialog is on screen,
 * web addresses in that text become tappable links.
 */
package at.drasaro.pwsafe.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.util.Linkify;
import android.widget.TextView;

import at.drasaro.pwsafe.R;

public class FirstStepsDialog extends DialogFragment {

    public static FirstStepsDialog newInstance() {
        return new FirstStepsDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The link is substituted into the first_steps string, which needs a %s placeholder for
        // it.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.menu_first_steps)
                .setMessage(String.format(getString(R.string.first_steps), "https://play.google.com/store/apps/details?id=at.drasaro.pwsafe"))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dismiss();
                    }
                });

        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The message view exists only after super.onStart has shown the dialog, so linking
        // happens here rather than in onCreateDialog. The null check covers a layout without that
        // view.
        TextView textView = getDialog().findViewById(android.R.id.message);

        if (textView != null) {
            Linkify.addLinks(textView, Linkify.WEB_URLS);
        }
    }
}
