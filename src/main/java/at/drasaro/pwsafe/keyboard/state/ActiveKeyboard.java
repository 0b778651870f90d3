/*
 * Holds one process-wide KeyboardCredentials in a static field and forwards pause and resume to it
 * only while it is set.
 */
package at.drasaro.pwsafe.keyboard.state;

public final class ActiveKeyboard {

    public static KeyboardCredentials current;

    public static void clearCurrent() {
        current = null;
    }

    public static void pauseCurrent() {
        if (current != null) {
            current.pause();
        }
    }

    public static void resumeCurrent() {
        if (current != null) {
            current.resume();
        }
    }

}
