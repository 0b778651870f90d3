/*
 * Draws a ring shaded by a sweep gradient around a center circle filled with the current color. A
 * touch or drag outside the center takes the color at that angle from the same stops the gradient
 * uses and paints the center with it. A press that starts on the center and is released inside it
 * reports that color through onColorSelected. While the center is pressed, an outline is drawn
 * around it, opaque when the finger is inside and half transparent once it slides out.
 */
package at.drasaro.pwsafe.colorwheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.view.MotionEvent;
import android.view.View;

import at.drasaro.pwsafe.R;
import at.drasaro.pwsafe.activities.AppPwSafe;
import at.drasaro.pwsafe.listener.IndexListener;

/**
 * View for the color wheel
 */
public class ColorWheelView extends View {

  private IndexListener listener;

  private Paint ringPaint;
  private Paint centerPaint;
  private int[] colors;
  private float centerX;
  private float centerY;
  private float radius;
  private boolean highlighted;
  private boolean pressed;

  public ColorWheelView(Context context, IndexListener listener, int initialColor) {
    super(context);
    this.listener = listener;
    initPaints(initialColor);
  }

  /**
   * Linear blend of one channel: t of 0 gives color0 and t of 1 gives color1. For example, 0 and
   * 255 with t of 0.5 give 0 + round(127.5) = 128.
   */
  private int lerpChannel(final int color0, final int color1, final float t) {
    return color0 + Math.round(t * (color1 - color0));
  }

  /**
   * Treats subColors as evenly spaced stops across 0 to 1. With 9 stops and position 0.3: 0.3 * 8
   * = 2.4, so i is 2 and the fraction is 0.4, and each ARGB channel moves 40% of the way from stop
   * 2 to stop 3. Positions at or past either end return the first or last stop, which keeps i + 1
   * inside the array.
   */
  private int colorAt(int[] subColors, float position) {
    int color;

    if (position <= 0f) {
      color = subColors[0];
    }
    else if (position >= 1f) {
      color = subColors[subColors.length - 1];
    }
    else {
      position = position * (subColors.length - 1);
      int i = (int) position;
      position -= i;

      int p0 = subColors[i];
      int p1 = subColors[i + 1];
      int a = lerpChannel(Color.alpha(p0), Color.alpha(p1), position);
      int r = lerpChannel(Color.red(p0), Color.red(p1), position);
      int g = lerpChannel(Color.green(p0), Color.green(p1), position);
      int b = lerpChannel(Color.blue(p0), Color.blue(p1), position);

      color = Color.argb(a, r, g, b);
    }

    return color;
  }

  private void initPaints(int initialColor) {
    // The last stop repeats the first, so both the gradient and colorAt join without a seam where
    // the angle wraps.
    colors = new int[] {
        0xFFFF0000, 0xFFFF00FF, 0xFF0000FF, 0xFF00FFFF, 0xFF00FF00,
        0xFFFFFF00, 0xFFCCCCCC, 0xFF000000, 0xFFFF0000
    };
    // The gradient is centered at 0,0 because onDraw translates the canvas to the view center
    // before drawing.
    Shader s = new SweepGradient(0, 0, colors, null);

    centerX = getResources().getDimension(R.dimen.center);
    centerY = getResources().getDimension(R.dimen.center);
    radius = getResources().getDimension(R.dimen.radius);

    ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    ringPaint.setShader(s);
    ringPaint.setStyle(Paint.Style.STROKE);
    ringPaint.setStrokeWidth(getResources().getDimension(R.dimen.stroke_width));

    centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    centerPaint.setColor(initialColor);
    centerPaint.setStrokeWidth(getResources().getDimension(R.dimen.stroke_width_center));
  }

  @Override
  protected void onDraw(Canvas canvas) {
    // The ring radius is pulled in by half the stroke width, so the whole stroke stays inside the
    // measured size.
    float r = centerX - ringPaint.getStrokeWidth() * 0.5f;

    canvas.translate(centerX, centerX);
    canvas.drawOval(new RectF(-r, -r, r, r), ringPaint);
    canvas.drawCircle(0, 0, radius, centerPaint);

    if (pressed) {
      // The outline switches the paint to stroke style and a new alpha. The color and fill style
      // are restored afterwards, so the center fill and the color later reported stay as chosen.
      int c = centerPaint.getColor();
      centerPaint.setStyle(Paint.Style.STROKE);

      if (highlighted) {
        centerPaint.setAlpha(0xFF);
      }
      else {
        centerPaint.setAlpha(0x80);
      }
      canvas.drawCircle(0, 0, radius + centerPaint.getStrokeWidth(), centerPaint);

      centerPaint.setStyle(Paint.Style.FILL);
      centerPaint.setColor(c);
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Fixed square of twice the center dimension; the parent's measure specs are ignored.
    setMeasuredDimension((int) centerX * 2, (int) centerY * 2);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    float x = event.getX() - centerX;
    float y = event.getY() - centerY;
    // Distance from the view center decides whether the touch is on the center circle.
    boolean inCenter = Math.sqrt(x * x + y * y) <= radius;

    switch (event.getAction()) {

      case MotionEvent.ACTION_DOWN:
        ((AppPwSafe) getContext().getApplicationContext()).resetAutoClose();
        pressed = inCenter;
        if (pressed) {
          highlighted = true;
          invalidate();
          ((AppPwSafe) getContext().getApplicationContext()).resetAutoClose();
          return true;
        }
        // a touch outside the center picks a color just like a move

      case MotionEvent.ACTION_MOVE:
        if (pressed) {
          if (highlighted != inCenter) {
            highlighted = inCenter;
            invalidate();
          }
        }
        else {
          // Example: a touch straight above the center gives an angle of -PI/2, a unit of -0.25,
          // and 0.75 after wrapping.
          float angle = (float) Math.atan2(y, x);
          // need to turn angle [-PI ... PI] into unit [0....1]
          float unit = angle / 6.283185f;
          if (unit < 0) {
            unit += 1;
          }

          centerPaint.setColor(colorAt(colors, unit));
          invalidate();
        }
        break;

      case MotionEvent.ACTION_UP:
        if (pressed) {
          if (inCenter) {
            listener.onColorSelected(centerPaint.getColor());
          }
          pressed = false;
          invalidate();
        }
        break;

      // Other actions, such as a cancel, return here without refreshing the close timer.
      default:
        return true;
    }

    ((AppPwSafe) getContext().getApplicationContext())
        .getCloseTimer().refresh();
    return true;
  }
}
