package at.drasaro.pwsafe.listener;

public interface IndexListener {
  /**
   * Passes the colour that was picked.
   */
  void onColorSelected(int color);
}
