package at.drasaro.pwsafe.listener;

/**
 * Only two signals: deleting the profile, or importing an account, was confirmed.
 */
public interface VaultListener {

  void onDeleteProfile();

  void onImportAccount();
}
