/*
 * One stored credential: a label, a password, an optional username and note, plus its id, account
 * id and category id. The JSON constructor reads a record written by toJson, in which only the
 * label was encrypted through the PasswordManager singleton; the other fields are kept as given.
 * toContentValues maps the fields to one-letter columns, and compareTo orders passwords by label.
 */
package at.drasaro.pwsafe.model;

import android.content.ContentValues;

import at.drasaro.pwsafe.util.PasswordManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entity for storing a password
 */

public class Password implements Comparable {
  private String label, password, username, note, id;
  private String accountId;
  private long category;

  /**
   * Leaves the id, account id, username and note null and the category at 0.
   */
  public Password(String label, String password){
    this.label = label;
    this.password = password;
  }

  public Password(String label, String password, String accountId){
    this.password = password;
    this.label = label;
    this.accountId = accountId;
  }

  public Password(JSONObject obj) throws JSONException {

    final int passwordVersion = obj.getInt("version");

    // id, password, label and accountid are required: getString throws JSONException when any is
    // missing, and toJson omits accountid when accountId is null.
    this.setId(obj.getString("id"));
    this.setPassword(obj.getString("password"));
    this.setLabel(obj.getString("label"));
    this.setAccountId(obj.getString("accountid"));

    // A missing or null category becomes 1.
    this.setCategory(obj.isNull("category")?1:obj.getInt("category"));

    if(!obj.isNull("username")) {
      this.setUsername(obj.getString("username"));
    }
    if(!obj.isNull("note")) {
      this.setNote(obj.getString("note"));
    }
  }

  /**
   * Used only by toJson and toContentValues within this class.
   */
  private String getAccountId() {
    return accountId;
  }

  /**
   * Compare two passwords by their labels
   * @param another the other password
   * @return integer representing which one is bigger, smaller or equal
   */
  public int compareByLabel(Password another) {
    // Throws NullPointerException if either label is null.
    return this.getLabel().compareTo(another.getLabel());
  }

  /**
   * labelEncrypted is true for an imported record, whose label is still the ciphertext that toJson
   * wrote under the exported account's secret: it is stored as it is. Otherwise the label is
   * encrypted.
   */
  public ContentValues toContentValues(boolean labelEncrypted){
    final ContentValues values = new ContentValues();
    values.put("b",this.getId());
    values.put("c", labelEncrypted ? this.getLabel() : PasswordManager.getInstance().encrypt(this.getLabel()));
    values.put("d",this.getPassword());
    values.put("q",this.getUsername());
    values.put("e",this.getNote());
    values.put("f",this.getAccountId());
    values.put("p",this.getCategory());
    return values;
  }

  public String getId() {
    return id;
  }

  public void setCategory(long category) {
    this.category = category;
  }

  public void setAccountId(String accountId) {
    this.accountId = accountId;
  }

  public String getLabel() {
    return label;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getPassword() {
    return password;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  public String getNote() {
    return note;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public long getCategory() {
    return category;
  }

  public void setNote(String note) {
    this.note = note;
  }

  @Override
  public int compareTo(Object another) {
    // The cast throws ClassCastException for an argument that is not a Password.
    return this.compareByLabel((Password)another);
  }

  String toJson(){
    final int passwordVersion = 2;
    JSONObject obj = new JSONObject();
    try {
      obj.put("version", passwordVersion);
      obj.put("id", this.getId());
      // Only the label is encrypted; the id, password, username and note go out unchanged.
      obj.put("password", this.getPassword());
      //crypt Label
      obj.put("label", PasswordManager.getInstance().encrypt(this.getLabel()));
      obj.put("accountid", this.getAccountId());
      obj.put("category", this.getCategory());
      // JSONObject drops a null username or note, and the constructor then leaves that field null
      // through its isNull checks.
      obj.put("username", this.getUsername());
      obj.put("note", this.getNote());
      return obj.toString();
    } catch (JSONException e) {
      e.printStackTrace();
    }
    // Returned only after a caught JSONException.
    return "";
  }

  public void setUsername(String username) {
    this.username = username;
  }

  public String getUsername() {
    return username;
  }

  @Override
  public String toString(){
    return String.format("Password: Label [%s] Password [%s] Username [%s] Note [%s] Category [%d]",this.getLabel(),this.getPassword(), this.getUsername(), this.getNote(), this.getCategory());

  }
}
