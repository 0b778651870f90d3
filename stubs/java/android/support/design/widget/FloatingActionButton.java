package android.support.design.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Stand-in for the design library's FloatingActionButton: a plain button.
 */
public class FloatingActionButton extends Button {

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
