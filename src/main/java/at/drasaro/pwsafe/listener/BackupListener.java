package at.drasaro.pwsafe.listener;

public interface BackupListener {
  /**
   * Receives one backup record as a type tag plus raw bytes.
   */
  void onBackupRecord(String type, byte[] data);
}
