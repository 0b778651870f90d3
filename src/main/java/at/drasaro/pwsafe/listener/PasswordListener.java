package at.drasaro.pwsafe.listener;

import at.drasaro.pwsafe.model.Password;

/**
 * Add and delete callbacks both receive the affected password.
 */
public interface PasswordListener {
  void onPasswordAdded(Password password);
  void onPasswordDeleted(Password password);
}
