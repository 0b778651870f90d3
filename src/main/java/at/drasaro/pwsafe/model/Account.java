/*
 * Account record holding an id, the original key, two optional backup keys and one advanced-login
 * flag per backup type. Its JSON constructor fills these fields and, as a side effect, loads the
 * account's categories into the PasswordManager singleton. toJson reads the categories back from
 * that singleton, so the account keeps no category list of its own. toContentValues maps the same
 * fields to one-letter database columns.
 */
package at.drasaro.pwsafe.model;

import android.content.ContentValues;

import at.drasaro.pwsafe.util.BackupTypes;
import at.drasaro.pwsafe.util.PasswordManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Account {
  private String id;
  private String origKey;
  private String backupKey1;
  private String backupKey2;
  private boolean advancedLogin = false;
  private boolean advancedLoginBackup1 = false;
  private boolean advancedLoginBackup2 = false;

  public Account(){}

  public Account(JSONObject obj) throws JSONException {

    // The version is read here but used only by the switch below, after all common fields are set;
    // a version other than 1 or 2 still makes the constructor throw.
    int version = obj.getInt("version");
    setId(obj.getString("id"));


    setOrigKey(obj.getString("origkey"));
    // isNull is true both for a missing key and for a JSON null. toJson puts a null backup key,
    // which JSONObject drops, so the key is absent from the export.
    if(!obj.isNull("backupkey1")) {
      setBackupKey1(obj.getString("backupkey1"));
    }
    if(!obj.isNull("backupkey2")) {
      setBackupKey2(obj.getString("backupkey2"));
    }
    // The three flags, "id" and "origkey" are required: getBoolean or getString throws
    // JSONException when one is missing.
    setAdvancedLogin(obj.getBoolean("advanced_login"));
    setAdvancedLoginBackup1(obj.getBoolean("advanced_login_backup1"));
    setAdvancedLoginBackup2(obj.getBoolean("advanced_login_backup2"));


    switch (version){
      // Version 1 stores passwords beside the categories; they are collected first and handed to
      // PasswordManager only after all categories are registered.
      case 1:
        List<Password> passwords = new ArrayList<>();

        if(!obj.isNull("passwords")) {
          JSONArray passwordsArr = obj.getJSONArray("passwords");
          for (int j = 0; j < passwordsArr.length(); j++) {
            // Each array element is itself a JSON string, as toJson writes them, so it is parsed a
            // second time.
            JSONObject password = new JSONObject(passwordsArr.getString(j));
            passwords.add(new Password(password));
          }
        }


        if(!obj.isNull("categories")) {
          JSONArray categories = obj.getJSONArray("categories");
          for (int j = 0; j < categories.length(); j++) {
            JSONObject category = new JSONObject(categories.getString(j));
            Category c = new Category(category);
            c.setAccountId(getId());
            PasswordManager.getInstance().addCategory(c);
          }
        }

        PasswordManager.getInstance().addEntriesToCategories(passwords);

      break;

      // Version 2 nests the passwords in each category, where the Category constructor reads them.
      case 2:
        if(!obj.isNull("categories")) {
          JSONArray categories = obj.getJSONArray("categories");
          for (int j = 0; j < categories.length(); j++) {
            JSONObject category = new JSONObject(categories.getString(j));
            Category c = new Category(category);
            c.setAccountId(getId());
            PasswordManager.getInstance().addCategory(c);
          }
        }
        break;
      default:
        throw new JSONException("Version not supported: " + version);
    }

  }

  public String getBackupKey1() {
    return backupKey1;
  }

  public void setId(String id) {
    this.id = id;
  }

  public void setAdvancedLogin(boolean advancedLogin) {
    this.advancedLogin = advancedLogin;
  }

  public boolean isAdvancedLoginEnabled(BackupTypes.BackupType type) {
    // A null type throws NullPointerException at the switch; any enum value without a case gives
    // false.
    switch (type){
      case DEFAULT:return advancedLogin;
      case BACKUP01:return advancedLoginBackup1;
      case BACKUP02:return advancedLoginBackup2;
    }
    return false;
  }

  public String getBackupKey2() {
    return backupKey2;
  }

  public void setOrigKey(String origKey) {
    this.origKey = origKey;
  }

  public void setAdvancedLoginBackup1(boolean advancedLoginBackup1) {
    this.advancedLoginBackup1 = advancedLoginBackup1;
  }

  public String getId() {
    return id;
  }

  public void setBackupKey1(String backupKey1) {
    this.backupKey1 = backupKey1;
  }

  public void setAdvancedLoginBackup2(boolean advancedLoginBackup2) {
    this.advancedLoginBackup2 = advancedLoginBackup2;
  }

  public String getOrigKey() {
    return origKey;
  }

  public void setBackupKey2(String backupKey2) {
    this.backupKey2 = backupKey2;
  }


  public String toJson() {
    // Always writes version 2, so an export is read back by the version 2 branch.
    final int accountVersion = 2;
    JSONObject obj = new JSONObject();
    try {
      obj.put("version", accountVersion);
      obj.put("id", this.getId());
      obj.put("origkey", this.getOrigKey());
      obj.put("backupkey1", this.getBackupKey1());
      obj.put("backupkey2", this.getBackupKey2());
      obj.put("advanced_login", this.isAdvancedLoginEnabled(BackupTypes.BackupType.DEFAULT));
      obj.put("advanced_login_backup1", this.isAdvancedLoginEnabled(BackupTypes.BackupType.BACKUP01));
      obj.put("advanced_login_backup2", this.isAdvancedLoginEnabled(BackupTypes.BackupType.BACKUP02));

      JSONArray categories = new JSONArray();

      for (Category c : PasswordManager.getInstance().getCategories()) {
        // Each category is stored as its JSON string, which is why import parses each element a
        // second time.
        categories.put(c.toJson());
      }

      obj.put("categories", categories);

      return obj.toString();
    } catch (JSONException e) {
      e.printStackTrace();
    }
    // Reached only after a JSONException was caught, giving an empty string.
    return "";
  }

  /**
   * @return ContentValues
   */
  public ContentValues toContentValues() {
    final ContentValues values = new ContentValues();
    values.put("h", this.getId());
    values.put("i", this.getOrigKey());
    values.put("j", this.getBackupKey1());
    values.put("k", this.getBackupKey2());
    values.put("l", this.isAdvancedLoginEnabled(BackupTypes.BackupType.DEFAULT));
    values.put("m", this.isAdvancedLoginEnabled(BackupTypes.BackupType.BACKUP01));
    values.put("n", this.isAdvancedLoginEnabled(BackupTypes.BackupType.BACKUP02));

    return values;
  }
}
