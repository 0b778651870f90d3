/*
 * Warns that the session is about to close, counts down five seconds, then closes it through the
 * hosting BaseActivity. The timer starts when the dialog is built and is cancelled when its view
 * is destroyed. Pressing Cancel dismisses the dialog and so keeps the session open.
 */
package at.drasaro.pwsafe.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import at.drasaro.pwsafe.R;
import at.drasaro.pwsafe.activities.BaseActivity;

public class LogoutCountdownDialog extends DialogFragment {
    private CountDownTimer countDownTimer;

    public static LogoutCountdownDialog newInstance() {
        LogoutCountdownDialog frag = new LogoutCountdownDialog();
        // Not cancelable, so back presses and outside taps don't close it; only the button can
        // stop the countdown.
        frag.setCancelable(false);
        frag.setStyle(STYLE_NO_TITLE, android.R.style.Theme_DeviceDefault_Light_Dialog);

        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_close, null, false);

        // Runs for five seconds with a tick each second. The label shows whole seconds left, for
        // example 3990 ms remaining gives 3.
        countDownTimer = new CountDownTimer(5000, 1000) {
            public void onTick(long millisUntilFinished) {
                // A tick can arrive when the dialog is absent, so the label is only touched while
                // the dialog exists.
                if (getDialog() != null) {
                    int seconds = (int) (millisUntilFinished / 1000);

                    TextView textView = getDialog().findViewById(R.id.TVCountDown);
                    textView.setText(String.format(getString(R.string.close_timer), seconds));
                }
            }

            // The hosting activity must be a BaseActivity, or this cast fails.
            public void onFinish() {
                ((BaseActivity) getActivity()).closeSession(true);
            }
        };

        countDownTimer.start();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setView(view)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dismiss();
                    }
                });

        return builder.create();
    }

    @Override
    public void onDestroyView() {
        if (countDownTimer != null) {
            // Cancelling here keeps onFinish from closing the session after the dialog has been
            // dismissed.
            countDownTimer.cancel();
        }

        super.onDestroyView();
    }
}
