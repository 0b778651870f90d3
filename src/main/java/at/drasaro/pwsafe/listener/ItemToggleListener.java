package at.drasaro.pwsafe.listener;

public interface  ItemToggleListener {
  /**
   * Reports the item with this id being checked or unchecked.
   */
  void onToggle(long id, boolean isChecked);
}
