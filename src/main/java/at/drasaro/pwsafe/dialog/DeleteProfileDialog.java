/*
 * Confirmation dialog for deleting a profile, built on InfoDialog by filling its text fields and
 * overriding its two button hooks.
 */
package at.drasaro.pwsafe.dialog;

import android.content.DialogInterface;
import android.os.Bundle;

import at.drasaro.pwsafe.R;
import at.drasaro.pwsafe.listener.VaultListener;

/**
 * Confirmation for deleting a profile. The action itself runs through VaultListener.onDeleteProfile on
 * confirm.
 */
public class DeleteProfileDialog extends InfoDialog {
    private VaultListener listener;

    public static DeleteProfileDialog newInstance(VaultListener listener) {
        DeleteProfileDialog frag = new DeleteProfileDialog();
        frag.listener = listener;

        return frag;
    }

    @Override
    protected void onPositiveClick(DialogInterface dialog) {
        // With no listener, confirming only closes the dialog.
        if (listener != null) {
            listener.onDeleteProfile();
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

        // The texts are set in onCreate, which runs before the fragment builds its dialog.
        title = getString(R.string.delete_profile);
        message = getString(R.string.question_delete_profile);
        subtitle = getString(R.string.hint_delete_profile);
        positiveText = getString(R.string.delete);
    }
}
