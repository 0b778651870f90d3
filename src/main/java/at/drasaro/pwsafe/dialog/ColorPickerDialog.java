/*
 * Shows a color wheel in a titleless dialog and passes the picked color on to another
 * IndexListener. The wheel reports to this dialog, which forwards the color to its caller and then
 * closes itself.
 */
package at.drasaro.pwsafe.dialog;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import at.drasaro.pwsafe.R;
import at.drasaro.pwsafe.colorwheel.ColorWheelView;
import at.drasaro.pwsafe.listener.IndexListener;

public class ColorPickerDialog extends DialogFragment implements IndexListener {
    private IndexListener listener;
    private int initialColor;

    public static ColorPickerDialog newInstance(IndexListener listener, int initialColor) {
        ColorPickerDialog frag = new ColorPickerDialog();

        frag.setStyle(STYLE_NO_TITLE, android.R.style.Theme_DeviceDefault_Light_Dialog);
        frag.listener = listener;
        frag.initialColor = initialColor;

        return frag;
    }

    @Override
    public void onColorSelected(int color) {
        // The caller is notified before the dismiss, so its state is updated first.
        listener.onColorSelected(color);
        dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout linearLayout = (LinearLayout) inflater.inflate(R.layout.dialog_color_picker, container, false);
        // The wheel is built in code with the starting color and added after the inflated layout's
        // own children.
        linearLayout.addView(new ColorWheelView(getActivity(), this, initialColor));

        return linearLayout;
    }
}
