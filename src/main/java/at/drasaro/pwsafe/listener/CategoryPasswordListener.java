package at.drasaro.pwsafe.listener;

import at.drasaro.pwsafe.model.Category;
import at.drasaro.pwsafe.model.Password;

/**
 * Category and password events arrive through this one callback set: a category's last password is
 * gone, or a password is to be edited or shown.
 */
public interface CategoryPasswordListener {
  void onCategoryEmptied(Category category);
  void onEditPassword(Password password);
  void onShowPassword(Password password);
}
