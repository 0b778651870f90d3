package at.drasaro.pwsafe.listener;

import at.drasaro.pwsafe.model.Password;

/**
 * Receives a password once it is decrypted or encrypted.
 */
public interface PasswordListener {
  void onPasswordDecrypted(Password password);
  void onPasswordEncrypted(Password password);
}
