package at.drasaro.pwsafe.listener;

public interface IndexListener {
  /**
   * Passes a selected index, with no range checked by the interface.
   */
  void onIndexSelected(int index);
}
