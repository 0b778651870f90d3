/*
 * Named, coloured group of passwords that belongs to an account. The JSON constructor reads a
 * category written by toJson, including its nested passwords for version 2, and toJson writes
 * version 2 with each password as a JSON string. Categories are ordered by name through compareTo,
 * and toContentValues maps id, name, colour and account id to columns s to v.
 */
package at.drasaro.pwsafe.model;

import android.content.ContentValues;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Category implements Comparable {
  private String name, accountId;
  private int color;
  private long id;
  private List<Password> passwords;

  public Category(){

  }
  public Category(String accountId){
    this();
    this.accountId = accountId;
  }

  public Category (JSONObject obj) throws JSONException {

    int version = obj.getInt("version");

    this.setId(obj.getInt("id"));
    this.setName(obj.getString("name"));
    this.setColor(obj.getInt("color"));

    // accountid is optional; toJson omits it when accountId is null, because JSONObject drops null
    // values.
    if(obj.has("accountid")) {
      this.setAccountId(obj.getString("accountid"));
    }

    // Version 1 carries no passwords, and an unknown version is accepted with its password list
    // left empty.
    switch (version){
      case 1:
        break;

      case 2:

        if(!obj.isNull("passwords")) {
          JSONArray pws = obj.getJSONArray("passwords");
          for (int i = 0; i < pws.length(); i++) {
            // Each element is a password's JSON string and is parsed again.
            JSONObject pw = new JSONObject(pws.getString(i));
            getPasswords().add(new Password(pw));
          }
        }

    }
  }

  /**
   * Throws NullPointerException when either name is null.
   */
  public int compareByName(Category other) {
    return this.getName().compareTo(other.getName());
  }

  public long getId() {
    return id;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setColor(int color) {
    this.color = color;
  }

  public void setId(long id) {
    this.id = id;
  }

  public String getName() {
    return name;
  }

  public void setAccountId(String accountId) {
    this.accountId = accountId;
  }

  public int getColor() {
    return color;
  }


  @Override
  public int compareTo(Object another) {
    // The cast throws ClassCastException if another is not a Category.
    return this.compareByName((Category)another);
  }

  public String getAccountId() {
    return accountId;
  }

  public List<Password> getPasswords(){
    // Created on first use, so the list is never null and the JSON constructor can add to it
    // directly.
    if(passwords==null){
      passwords = new ArrayList<>();
    }
    return passwords;
  }

  public ContentValues toContentValues(){
    final ContentValues values = new ContentValues();
    values.put("s", this.getId());
    values.put("t", this.getName());
    values.put("u", this.getColor());
    values.put("v", this.getAccountId());
    return values;
  }

  String toJson() {
    final int categoryVersion = 2;
    JSONObject obj = new JSONObject();
    try {
      obj.put("version", categoryVersion);
      obj.put("id", this.getId());
      obj.put("name", this.getName());
      obj.put("color", this.getColor());
      obj.put("accountid", this.getAccountId());

      JSONArray passwords = new JSONArray();
      for (Password p : this.getPasswords()) {
        passwords.put(p.toJson());
      }
      obj.put("passwords", passwords);

      return obj.toString();
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return "";
  }

  @Override
  public String toString(){
    return String.format("Category: ID [%d] Name [%s]", this.getId(),this.getName());
  }
}
