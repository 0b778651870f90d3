package at.drasaro.pwsafe.listener;

import at.drasaro.pwsafe.model.Category;

/**
 * Listener for change in categories
 */

public interface CategoryListener {
  void onCategoryUpdated(Category category);
  /**
   * Signals that all categories went away, not a single update.
   */
  void onCleared();
}
