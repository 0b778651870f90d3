package at.drasaro.pwsafe.keyboard.state;

/**
 * The username and password that the soft keyboard types. Paused once the username has been typed,
 * resumed once the password has.
 */
public class KeyboardCredentials {
    private final String username;
    private final String password;
    private boolean paused;

    public KeyboardCredentials(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }
}
