package at.drasaro.pwsafe.listener;

import at.drasaro.pwsafe.model.Category;
import at.drasaro.pwsafe.model.Password;

/**
 * Category and password events arrive through this one callback set.
 */
public interface CategoryPasswordListener {
  void onCategoryAdded(Category category);
  void onPasswordUpdated(Password password);
  void onPasswordRemoved(Password password);
}
