package at.drasaro.pwsafe.listener;

/**
 * Only two signals: refresh the view, or everything was cleared.
 */
public interface VaultListener {

  void onRefresh();

  void onCleared();
}
