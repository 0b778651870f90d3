package at.drasaro.pwsafe.listener;

import at.drasaro.pwsafe.model.Category;

/**
 * Listener for the choice of a category, and for all categories going away
 */

public interface CategoryListener {
  void onCategorySelected(Category category);
  /**
   * Signals that all categories went away, not a single update.
   */
  void onCleared();
}
