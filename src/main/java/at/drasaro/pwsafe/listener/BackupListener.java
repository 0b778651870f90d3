package at.drasaro.pwsafe.listener;

public interface BackupListener {
  /**
   * Receives the key that was entered, with the data given to the dialog.
   */
  void onKeyEntered(String key, byte[] data);
}
