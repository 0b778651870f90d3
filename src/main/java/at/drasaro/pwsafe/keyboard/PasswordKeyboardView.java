/*
 * Adds nothing to KeyboardView; the one constructor, taking attributes, is the one that inflating
 * a layout calls.
 */
package at.drasaro.pwsafe.keyboard;

import android.content.Context;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;

/**
 * The view of PwSoftKeyboard, inflated from keyboard_input.
 */
public class PasswordKeyboardView extends KeyboardView {

    public PasswordKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
