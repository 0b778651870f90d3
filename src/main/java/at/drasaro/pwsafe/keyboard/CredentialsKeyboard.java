/*
 * Keyboard layout that records its enter, space, mode-change and input-method-switch keys while
 * the base class parses the XML layout, so that the enter key can later be relabelled from the
 * editor's IME options. Every key is built as a CredentialKey, which shifts the touch area of the
 * cancel key.
 */
package at.drasaro.pwsafe.keyboard;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.inputmethodservice.Keyboard;
import android.view.inputmethod.EditorInfo;

import at.drasaro.pwsafe.R;

public class CredentialsKeyboard extends Keyboard {


  /**
   * createKeyFromXml fills these during the superclass constructor; they have no initializers, so
   * those assignments are not overwritten after super returns.
   */
  private Key modeKey, modeKeyPreview;
  private Key switchImeKey, switchImeKeyPreview;
  private Key spaceKey;
  private Key enterKey;

  public CredentialsKeyboard(Context context, int xmlLayoutResId) {
    super(context, xmlLayoutResId);
  }

  void applyEnterKeyAction(Resources res, int imeOptions) {
    if (enterKey == null) {
      return;
    }
    // Masking in IME_FLAG_NO_ENTER_ACTION makes a flagged action miss every case: GO plus that
    // flag is not equal to GO, so the return icon is shown instead.
    switch (imeOptions & (EditorInfo.IME_MASK_ACTION | EditorInfo.IME_FLAG_NO_ENTER_ACTION)) {
      case EditorInfo.IME_ACTION_GO:
        enterKey.iconPreview = null;
        enterKey.icon = null;
        enterKey.label = res.getText(R.string.label_go_key);
        break;
      case EditorInfo.IME_ACTION_NEXT:
        enterKey.iconPreview = null;
        enterKey.icon = null;
        enterKey.label = res.getText(R.string.label_next_key);
        break;
      case EditorInfo.IME_ACTION_SEND:
        enterKey.iconPreview = null;
        enterKey.icon = null;
        enterKey.label = res.getText(R.string.label_send_key);
        break;
      default:
        enterKey.icon = res.getDrawable(R.drawable.ic_keyboard_return_white);
        enterKey.label = null;
        break;
    }
  }

  @Override
  protected Key createKeyFromXml(Resources res, Row parent, int x, int y,
      XmlResourceParser parser) {
    Key key = new CredentialKey(res, parent, x, y, parser);
    if (key.codes[0] == 10) {
      enterKey = key;
    } else if (key.codes[0] == ' ') {
      spaceKey = key;
    } else if (key.codes[0] == KEYCODE_MODE_CHANGE) {
      modeKey = key;
      modeKeyPreview = new CredentialKey(res, parent, x, y, parser);
    } else if (key.codes[0] == -101) {
      switchImeKey = key;
      switchImeKeyPreview = new CredentialKey(res, parent, x, y, parser);
    }
    return key;
  }



  static class CredentialKey extends Keyboard.Key {

    public CredentialKey(Resources res, Row parent, int x, int y,
        XmlResourceParser parser) {
      super(res, parent, x, y, parser);
    }

    @Override
    public boolean isInside(int x, int y) {
      // For the cancel key the point is tested 10 pixels higher, so its touch area sits 10 pixels
      // below its drawn bounds: on a key spanning y 0 to 50, a touch at y 55 is tested as 45 and
      // hits.
      return super.isInside(x, codes[0] == KEYCODE_CANCEL ? y - 10 : y);
    }
  }
}
