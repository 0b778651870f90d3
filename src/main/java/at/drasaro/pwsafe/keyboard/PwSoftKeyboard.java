/*
 * Input method service that shows a single credentials keyboard and turns its key presses into
 * edits on the focused field. onKey dispatches each code: separators become Enter or digit key
 * events, and special codes delete, hide, switch input method, or commit the username or password
 * of the entry held in the shared ActiveKeyboard.current. The system drives the lifecycle:
 * onCreate reads services and separators, onInitializeInterface builds the keyboard,
 * onCreateInputView inflates the view, onStartInput relabels the enter key and onStartInputView
 * attaches the keyboard.
 */
package at.drasaro.pwsafe.keyboard;

import android.app.Dialog;
import android.app.NotificationManager;
import android.inputmethodservice.InputMethodService;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import at.drasaro.pwsafe.R;
import at.drasaro.pwsafe.keyboard.state.ActiveKeyboard;

public class PwSoftKeyboard extends InputMethodService
    implements KeyboardView.OnKeyboardActionListener {

  /**
   * Built from the package name, a slash and the class name relative to it, which is the short
   * component form of an input method id.
   */
  public static final String imeId =  "at.drasaro.pwsafe/.keyboard." + PwSoftKeyboard.class.getSimpleName();

  private String wordSeparators;
  private InputMethodManager inputMethodManager;
  private CredentialsKeyboard credentialsKeyboard;

  private PasswordKeyboardView keyboardView;
  private CredentialsKeyboard activeKeyboard;
  private int lastMaxWidth;

  /**
   * The code is cast to a char and looked up in the separator string, so code 10 matches only if
   * the resource contains a newline.
   */
  public boolean isWordSeparator(int code) {
    return getWordSeparators().contains(String.valueOf((char) code));
  }

  private void commitUsername() {
    if(ActiveKeyboard.current  == null || TextUtils.isEmpty(ActiveKeyboard.current.getUsername())) {
      Toast.makeText(this, getString(R.string.username_not_selected), Toast.LENGTH_SHORT).show();
    } else {
      InputConnection connection = getCurrentInputConnection();
      // Cursor position 1 leaves the cursor after the text; the entry state changes only when the
      // editor accepts the commit.
      if(connection.commitText(ActiveKeyboard.current.getUsername(), 1)) {
        ActiveKeyboard.pauseCurrent();
        // Once the username is typed and no password remains, the entry is cleared and the
        // notification with id 4243 is cancelled.
        if(TextUtils.isEmpty(ActiveKeyboard.current.getPassword())) {
          ActiveKeyboard.clearCurrent();
          NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
          notificationManager.cancel(4243);
        }
      }
    }
  }

  private void commitCharacter(int code, int[] keyCodes) {
    InputConnection ic = getCurrentInputConnection();
    ic.commitText(String.valueOf((char)code), 1);
  }

  private void setKeyboard(CredentialsKeyboard keyboard) {
    keyboardView.setKeyboard(keyboard);
  }

  private void commitPassword() {
    if(ActiveKeyboard.current  == null || TextUtils.isEmpty(ActiveKeyboard.current.getPassword())) {
      Toast.makeText(this, getString(R.string.password_not_selected), Toast.LENGTH_SHORT).show();
    } else {
      InputConnection connection = getCurrentInputConnection();
      if(connection.commitText(ActiveKeyboard.current.getPassword(), 1)) {
        // After the password is committed the entry is resumed; if it has no username, it is
        // cleared and the notification is cancelled, as in commitUsername.
        ActiveKeyboard.resumeCurrent();
        if(TextUtils.isEmpty(ActiveKeyboard.current.getUsername())) {
          ActiveKeyboard.clearCurrent();
          NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
          notificationManager.cancel(4243);
        }
      }
    }
  }

  /**
   * A down event followed by an up event forms one full key press in the editor.
   */
  private void sendKeyCode(int keyCode) {
    getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
  }

  private void sendBackspace() {
    sendKeyCode(KeyEvent.KEYCODE_DEL);
  }

  private void handleSeparator(int primaryCode) {
    switch (primaryCode) {
      case 10:sendKeyCode(KeyEvent.KEYCODE_ENTER);break;
      default: {
        // Only Enter and digits produce output, and any other separator code is dropped. Digits
        // map by offset: '7' (55) gives KEYCODE_0 + 7, which is KEYCODE_7 because the digit key
        // codes are consecutive.
        if(primaryCode < '0'|| primaryCode > '9') {
          return;
        }
        sendKeyCode(KeyEvent.KEYCODE_0 + (primaryCode - '0'));
      }
    }
  }

  private void hideKeyboard() {
    requestHideSelf(0);
    // closing dismisses any popup the view still shows once the window is hidden.
    keyboardView.closing();
  }

  private IBinder getWindowToken() {
    final Dialog dialog = getWindow();
    if (dialog == null) {
      return null;
    }
    final Window window = dialog.getWindow();
    // The token is null while the service has no window, and switchToNextInputMethod then receives
    // null.
    return window == null ? null : window.getAttributes().token;
  }

  private void switchToNextIme() {
    // false lets the switch move to another input method rather than staying among this one's
    // subtypes.
    inputMethodManager.switchToNextInputMethod(getWindowToken(),
        false);
  }

  private String getWordSeparators() {
    return wordSeparators;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
    wordSeparators = getResources().getString(R.string.word_separators);
  }

  @Override
  public View onCreateInputView() {
    keyboardView = (PasswordKeyboardView) getLayoutInflater().inflate(
        R.layout.keyboard_input, null);
    keyboardView.setOnKeyboardActionListener(this);
    setKeyboard(credentialsKeyboard);

    return keyboardView;
  }

  @Override
  public void onDisplayCompletions(CompletionInfo[] completions) {
    super.onDisplayCompletions(completions);
  }

  @Override
  public void onFinishInput() {
    super.onFinishInput();
    // Reset here so the next input starts on the credentials keyboard.
    activeKeyboard = credentialsKeyboard;
    if (keyboardView != null) {
      keyboardView.closing();

    }
  }

  @Override
  public void onInitializeInterface() {
    // The first call only builds the keyboard and leaves lastMaxWidth at 0. A later call with
    // width 1080 differs, so it stores 1080 and rebuilds; a call after that with 1080 returns
    // early.
    if(credentialsKeyboard != null) {
      int displayWidth = getMaxWidth();
      if (displayWidth == lastMaxWidth) {
        // only recreate if the width has changed
        return;
      }
      lastMaxWidth = displayWidth;
    }
    credentialsKeyboard = new CredentialsKeyboard(this, R.xml.credentials_keyboard);
  }

  @Override
  public void onKey(int primaryCode, int[] keyCodes) {
    // Separators are checked first, so a code in the separator string never reaches the branches
    // below.
    if (isWordSeparator(primaryCode)) {
      handleSeparator(primaryCode);
    } else if (primaryCode == Keyboard.KEYCODE_DELETE) {
      sendBackspace();
    } else if (primaryCode == Keyboard.KEYCODE_CANCEL) {
      hideKeyboard();
    } else if (primaryCode == -101) {
      switchToNextIme();
    } else if (primaryCode == -100) {
      // ignored
    } else if (primaryCode == -42) {
      commitUsername();
    } else if (primaryCode == -43) {
      commitPassword();
    } else {
      commitCharacter(primaryCode, keyCodes);
    }

  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    switch (keyCode) {
      case KeyEvent.KEYCODE_BACK:
        // The InputMethodService already takes care of the back key for us, to dismiss the input method
        // if it is shown. However, our keyboard could be showing a pop-up window that back should dismiss
        if (event.getRepeatCount() == 0 && keyboardView != null) {
          // Reached only on the first press of Back; if the view's handleBack returns true, the
          // event is consumed here.
          if (keyboardView.handleBack()) {
            return true;
          }
        }
        break;
      case KeyEvent.KEYCODE_ENTER:
        // Returning false leaves Enter unhandled here instead of passing it to the base class.
        return false;
      case KeyEvent.KEYCODE_SPACE:
        if ((event.getMetaState() & KeyEvent.META_ALT_ON) != 0) {
          InputConnection ic = getCurrentInputConnection();
          if (ic != null) {
            // Alt is cleared first so the seven key events that follow arrive without the Alt
            // modifier.
            ic.clearMetaKeyStates(KeyEvent.META_ALT_ON);
            sendKeyCode(KeyEvent.KEYCODE_A);
            sendKeyCode(KeyEvent.KEYCODE_N);
            sendKeyCode(KeyEvent.KEYCODE_D);
            sendKeyCode(KeyEvent.KEYCODE_R);
            sendKeyCode(KeyEvent.KEYCODE_O);
            sendKeyCode(KeyEvent.KEYCODE_I);
            sendKeyCode(KeyEvent.KEYCODE_D);
            return true;
          }
        }
        break;
    }

    return super.onKeyDown(keyCode, event);
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    return super.onKeyUp(keyCode, event);
  }

  @Override
  public void onPress(int primaryCode) {

  }

  @Override
  public void onRelease(int primaryCode) {

  }

  @Override
  public void onStartInput(EditorInfo attribute, boolean restarting) {
    super.onStartInput(attribute, restarting);

    // Every new input starts on the credentials keyboard, with its enter key relabelled for this
    // editor's action.
    activeKeyboard = credentialsKeyboard;
    activeKeyboard.applyEnterKeyAction(getResources(), attribute.imeOptions);
  }

  @Override
  public void onStartInputView(EditorInfo attribute, boolean restarting) {
    super.onStartInputView(attribute, restarting);
    setKeyboard(activeKeyboard);
    // closing clears popups left over from the previous field.
    keyboardView.closing();

  }

  @Override
  public void onText(CharSequence text) {
    InputConnection ic = getCurrentInputConnection();
    if (ic == null) {
      return;
    }
    ic.beginBatchEdit();
    // Cursor position 0 puts the cursor at the start of the inserted text; the batch edit groups
    // the commit into one change.
    ic.commitText(text, 0);
    ic.endBatchEdit();
  }

  @Override
  public void onUpdateSelection(int oldSelStart, int oldSelEnd,
      int newSelStart, int newSelEnd,
      int candidatesStart, int candidatesEnd) {
    super.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd,
        candidatesStart, candidatesEnd);
  }

  @Override
  public void swipeDown() {
    hideKeyboard();
  }

  @Override
  public void swipeLeft() {
    sendBackspace();
  }

  @Override
  public void swipeRight() {
  }

  @Override
  public void swipeUp() {
  }
}
