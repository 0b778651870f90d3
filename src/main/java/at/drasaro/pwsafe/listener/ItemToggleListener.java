package at.drasaro.pwsafe.listener;

public interface  ItemToggleListener {
  /**
   * Reports the category with this id being saved, and whether it was added.
   */
  void onCategorySaved(long id, boolean added);
}
