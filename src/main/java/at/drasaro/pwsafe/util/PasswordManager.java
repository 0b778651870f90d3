/*
 * Holds the app's single in-memory vault state: the SQLite database and its three DAOs, the
 * current account, the key material (pin, key bytes, key source) and the category lists with their
 * entries. initialize must run before any database call, since it creates the database and the
 * DAOs. Two lists are kept: the full category list, which is loaded lazily from the database, and
 * a non-empty list that the add, move and remove methods keep in step and that
 * refreshNonEmptyCategories rebuilds from the full list. Encryption and decryption build the
 * working password from the pin, the key source's account key and the key bytes. EntryCryptoTask
 * runs this on a background thread and reports to a PasswordListener.
 */
package at.drasaro.pwsafe.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import at.drasaro.pwsafe.database.PwSafeDbHelper;
import at.drasaro.pwsafe.database.dao.AccountDao;
import at.drasaro.pwsafe.database.dao.CategoryDao;
import at.drasaro.pwsafe.database.dao.PasswordDao;
import at.drasaro.pwsafe.listener.PasswordListener;
import at.drasaro.pwsafe.model.Account;
import at.drasaro.pwsafe.model.Category;
import at.drasaro.pwsafe.model.Password;

public class PasswordManager {

	private AccountDao accountDao;
	private PasswordDao entryDao;
	private CategoryDao categoryDao;
	private SQLiteDatabase database;
	private Account account;
	private Password currentEntry;
	/**
	 * Target for entries of a category removed through removeCategoryById, and reset to 1 when
	 * that category is itself the current one.
	 */
	private long currentCategoryId;
	private BackupTypes.BackupType keySource;
	private byte[] key;
	/**
	 * Null until first loaded or added to; getCategories then fills it from the database.
	 */
	private volatile List<Category> categories;
	/**
	 * Subset of categories that hold at least one entry, in the order of the full list; created
	 * empty on first use.
	 */
	private List<Category> nonEmptyCategories;
	/**
	 * Only set from outside; moveEntry and removeEntryById take entries out of it, so it must be
	 * set before they run.
	 */
	private List<Password> pendingEntries;
	/**
	 * Guards initialize, so the database and DAOs are created only once until closeDatabase clears
	 * it.
	 */
	private boolean open = false;
	private boolean loaded;
	private int pin;
	/**
	 * Five values filled by loadPasswordPolicy: index 0 min length, 1 max length, 2 letters, 3
	 * digits, 4 special characters.
	 */
	private int[] passwordPolicy;
	private long selectedCategoryId = -1;

	private static PasswordManager instance;

	private PasswordManager() {
	}

	/**
	 * Synchronized so that concurrent first calls share one instance; after destroy the next call
	 * creates a fresh one whose open flag is false.
	 */
	public static synchronized PasswordManager getInstance() {
		if (instance == null) {
			instance = new PasswordManager();
		}

		return instance;
	}

	/**
	 * This method moves a list of entries from their previous category to a new one
	 */
	private void moveEntries(List<Password> entries, long newCategoryId) {
		// Only the database rows change here; callers update the in-memory lists themselves.
		List<String> ids = new ArrayList<String>(entries.size());
		for(Password entry : entries) {
			ids.add(entry.getId());
		}
		entryDao.setPasswordsCategory(database, ids, newCategoryId);
	}

	/**
	 * A newCategoryId of -1 deletes the category's entries, in memory and in the database. Any other id moves
	 * them, in memory and in the database, provided that category is loaded, and rebuilds the
	 * non-empty list so that a previously empty target becomes listed. If it is not loaded, the
	 * entries are left as they are. The category stays in the full list and is only dropped from
	 * the non-empty list. Returns false if the category is not loaded.
	 */
	private boolean removeCategory(long categoryId, long newCategoryId) {
		Category change = findCategory(categoryId);
		if (change != null)
		{
			if (newCategoryId == -1)
			{
				// Rows are deleted first, and the in-memory list is then cleared so that the
				// category counts as empty.
				deleteEntries(change.getPasswords());
				change.getPasswords().clear();
			}
			else
			{
				Category newCategory = findCategory(newCategoryId);
				if (newCategory != null)
				{
					for(Password e : change.getPasswords())
					{
						e.setCategory(newCategoryId);
					}
					newCategory.getPasswords().addAll(change.getPasswords());
					moveEntries(change.getPasswords(), newCategoryId);
					// The refresh lists the target if it was empty, but it also lists the source
					// again, because its list still holds the moved entries; the removal below
					// drops the source once more.
					refreshNonEmptyCategories();
				}
			}
			getNonEmptyCategories().remove(change);
			return true;
		}

		return false;
	}

	/**
	 * With omitEntries set, entries are neither moved nor deleted. The category leaves the full
	 * list only if it is loaded, yet its row is deleted either way, and only that deletion decides
	 * the result.
	 */
	private boolean removeCategoryFully(long categoryId, boolean omitEntries, long newCategoryId) {
		if (!omitEntries)
		{
			removeCategory(categoryId, newCategoryId);
		}

		Category cat = findCategory(categoryId);
		if (cat != null)
		{
			getCategories().remove(cat);
		}

		return deleteCategoryRow(categoryId);
	}

	public static boolean isInitialized() {
		return instance != null;
	}

	/**
	 * Closes the database and drops the singleton, so all loaded state is discarded.
	 */
	public static void destroy() {
		instance.closeDatabase();
		instance = null;
	}

	private boolean deleteEntries(List<Password> entries) {
		List<String> ids = new ArrayList<String>(entries.size());
		for(Password entry : entries) {
			ids.add(entry.getId());
		}

		return entryDao.deletePasswords(database, ids);
	}

	/**
	 * Goes through getCategories, so the first lookup may load the list from the database; returns
	 * the first match, or null.
	 */
	private Category findCategory(long categoryId) {
		Category cat = null;
		for(Category c : getCategories())
		{
			if (c.getId() == categoryId)
			{
				cat = c;
				break;
			}
		}

		return cat;
	}

	/**
	 * Only categories in the non-empty list are searched. If the entry's category is not listed,
	 * neither the row nor the in-memory entry is removed.
	 */
	private void removeEntry(Password entry) {
		Category category = null;
		for(Category c : getNonEmptyCategories())
		{
			if (entry.getCategory() == c.getId())
			{
				// The database row is deleted by id before the entry leaves the in-memory list.
				deleteEntry(entry.getId());
				c.getPasswords().remove(entry);
				// a category without entries is no longer listed as non-empty
				if (c.getPasswords().isEmpty())
				{
					category = c;
				}
				break;
			}
		}

		if (category != null)
		{
			getNonEmptyCategories().remove(category);
		}
	}

	private boolean deleteEntry(String id) {
		return entryDao.deletePassword(database, id);
	}

	private boolean deleteCategoryRow(long categoryId) {
		return categoryDao.deleteCategory(database, categoryId);
	}

	/**
	 * Clearing open lets a later initialize reopen the database.
	 */
	private void closeDatabase() {
		database.close();
		open = false;
	}

	public void setAccount(Account account) {
		this.account = account;
	}

	private void loadAccount() {
		account = accountDao.getFirstAccount(database);
	}

	public Account createAccount(String accountId, String key, boolean advancedLogin) {
		return accountDao.insertAccount(database, accountId, key, advancedLogin);
	}

	/**
	 * Only the id and the original key are passed to the insert, and the passed object is returned
	 * whatever the insert yields.
	 */
	public Account saveAccount(Account account, boolean keepReference) {
		if (keepReference)
		{
			this.account = account;
		}
		accountDao.insertAccount(database, account.getId(), account.getOrigKey());

		return account;
	}

	public void setCurrentEntry(Password entry) {
		this.currentEntry = entry;
	}

	/**
	 * Changes memory only; once the list exists, getCategories no longer loads from the database.
	 */
	public void addCategory(Category category) {
		if (categories == null)
		{
			categories = new ArrayList<Category>();
		}
		categories.add(category);
	}

	/**
	 * removeEntry deletes the entry's database row, while addEntry files it only in memory under
	 * the new category, so the new category is written only by a later save such as saveDatabase.
	 */
	public void moveEntry(Password entry, long newCategoryId) {
		getPendingEntries().remove(entry);
		removeEntry(entry);
		entry.setCategory(newCategoryId);
		addEntry(entry);
	}

	public void setKeySource(BackupTypes.BackupType keySource) {
		this.keySource = keySource;
	}

	public void setPin(int pin) {
		this.pin = pin;
	}

	public void setCurrentCategoryId(long currentCategoryId) {
		this.currentCategoryId = currentCategoryId;
	}

	/**
	 * Stops at the first match. The entry also leaves the pending entries, such as a list of search
	 * results.
	 */
	public void removeEntryById(String id) {
		// The inner break ends the scan of one category, and the outer break stops the scan of the
		// remaining categories.
		Password entry = null;
		for(Category c : getNonEmptyCategories())
		{
			for(Password e : c.getPasswords())
			{
				if (e.getId().equals(id))
				{
					entry = e;
					break;
				}
			}

			if (entry != null)
			{
				break;
			}
		}

		if (entry != null)
		{
			getPendingEntries().remove(entry);
			removeEntry(entry);
		}
	}

	public void setPendingEntries(List<Password> pendingEntries) {
		this.pendingEntries = pendingEntries;
	}

	public void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}

	public void setKey(byte[] key) {
		this.key = key;
	}

	/**
	 * Entries go to the current category. For example, with current 5, removing 7 moves 7's
	 * entries to 5, while removing 5 first sets current to 1 and moves them to 1.
	 */
	public boolean removeCategoryById(long categoryId, boolean omitEntries) {
		if (categoryId == getCurrentCategoryId())
		{
			setCurrentCategoryId(1);
		}
		return removeCategoryFully(categoryId, omitEntries, getCurrentCategoryId());
	}

	public void initialize(Context context) {
		if (!open)
		{
			database = new PwSafeDbHelper(context).getWritableDatabase();
			accountDao = new AccountDao();
			entryDao = new PasswordDao();
			categoryDao = new CategoryDao();
			open = true;
		}
	}

	/**
	 * Every category is written in one transaction. If an exception occurs before
	 * setTransactionSuccessful, endTransaction rolls all of them back. The account update always
	 * runs afterwards, outside the transaction, and its result alone is returned; commitAccount
	 * passes false for both flags to run only that update.
	 */
	public boolean saveDatabase(boolean entries, boolean categories, boolean labelsEncrypted) {
		if (categories || entries)
		{
			database.beginTransaction();
			try
			{
				for (Category c : PasswordManager.getInstance().getCategories())
				{
					if (entries)
					{
						for (Password e : c.getPasswords())
						{
							entryDao.savePassword(database, e, labelsEncrypted);
						}
					}
					
					if (categories)
					{
						categoryDao.saveCategory(database, c);
					}
				}
				database.setTransactionSuccessful();
			}
			finally
			{
				database.endTransaction();
			}
		}

		return accountDao.updateAccount(database, account);
	}

	/**
	 * On failure this throws IllegalStateException, so that no caller stores a text in place of the
	 * ciphertext.
	 */
	public String encrypt(String decryptedEntryData) {
		try {
			// The text key comes from decryptWithKey over the pin, the key source's account key
			// and the key bytes, and that key then encrypts the data.
			return PasswordCrypto.encryptWithPassword(decryptedEntryData, PasswordCrypto.decryptWithKey(getPin(), getKeyPassword(), getKey()));
		} catch (Exception e) {
			Log.e("PASSWORDMANAGER", "ERROR ENCRYPTING! " + e.getMessage());
			throw new IllegalStateException("ERROR ENCRYPTING!", e);
		}
	}

	public void setSelectedCategoryId(long categoryId) {
		Log.d("MANAGER", "Category selected: " + categoryId);
		this.selectedCategoryId = categoryId;
	}

	public void loadPasswordPolicy(Context context) {
		// The preferences are stored as strings, so non-numeric text makes parseInt throw
		// NumberFormatException; the defaults are 8, 16, 2, 1 and 1.
		passwordPolicy = new int[5];
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		passwordPolicy[0] = Integer.parseInt(prefs.getString("pref_min_length", "8"));
		passwordPolicy[1] = Integer.parseInt(prefs.getString("pref_max_length", "16"));
		passwordPolicy[2] = Integer.parseInt(prefs.getString("pref_nr_of_alphas", "2"));
		passwordPolicy[3] = Integer.parseInt(prefs.getString("pref_nr_of_digits", "1"));
		passwordPolicy[4] = Integer.parseInt(prefs.getString("pref_nr_of_special", "1"));
	}

	/**
	 * An entry whose category is already listed is only appended. Otherwise it is added to its
	 * category in the full list, and the refresh lists that category. If no category has its id,
	 * the entry is stored nowhere, but the refresh still runs.
	 */
	public void addEntry(Password entry) {
		boolean categoryExistsAlready = false;
		for(Category c : getNonEmptyCategories())
		{
			if (entry.getCategory() == c.getId())
			{
				c.getPasswords().add(entry);
				categoryExistsAlready = true;
				break;
			}
		}

		if (!categoryExistsAlready)
		{
			for(Category c : getCategories())
			{
				if (c.getId() == entry.getCategory())
				{
					c.getPasswords().add(entry);
					break;
				}
			}
		}

		if (!categoryExistsAlready)
		{
			refreshNonEmptyCategories();
		}
	}

	/**
	 * Reads the field directly, so the categories must already be loaded. Entries without a
	 * matching category are dropped, and the non-empty list is not refreshed.
	 */
	public void addEntriesToCategories(List<Password> entries) {
		for(Category c : categories)
		{
			for(Password e : entries)
			{
				if (c.getId() == e.getCategory())
				{
					c.getPasswords().add(e);
				}
			}
		}
	}

	/**
	 * The database write comes first; the DAO result is returned even when the category was
	 * already in memory.
	 */
	public boolean saveCategory(Category c) {
		boolean added = categoryDao.saveCategory(database, c);
		if (!categories.contains(c))
		{
			categories.add(c);
		}
		return added;
	}

	Password saveEntry(Password entryToAdd) {
		// Labels are always saved as unencrypted here.
		return entryDao.savePassword(database, entryToAdd, false);
	}

	public String decrypt(String encryptedEntryData) {
		try {
			return PasswordCrypto.decryptWithPassword(encryptedEntryData, PasswordCrypto.decryptWithKey(getPin(), getKeyPassword(), getKey()));
		} catch (Exception e) {
			Log.e("PASSWORDMANAGER", "ERROR DECRYPTING! " + e.getMessage());
			e.printStackTrace();
			// Any failure yields this text in place of the plaintext instead of throwing.
			return "ERROR DECRYPTING!";
		}
	}

	/**
	 * With copy set, the task works on a new Password, so the caller's entry keeps its
	 * ciphertext. Otherwise the passed entry is changed in place. Exactly one entry is expected;
	 * any other count yields null.
	 */
	private class EntryCryptoTask extends AsyncTask<Password, Void, Password> {

		private PasswordListener callback;
		// 0 encrypts the entry, 1 decrypts it
		private int mode;
		private boolean copy;

		EntryCryptoTask(PasswordListener callback, int mode, boolean copy) {
			this.callback = callback;
			this.mode = mode;
			this.copy = copy;
		}

		@Override
		protected Password doInBackground(Password... entries) {
			return cryptEntry(entries);
		}

		/**
		 * A copy is built from label and password, with note and username set afterwards. Mode 0
		 * encrypts only the password; mode 1 decrypts the password, then the note and username
		 * when they are not empty. If a step throws, the error is logged and the entry is returned
		 * with the earlier steps applied; for example, a failing note keeps the already decrypted
		 * password. Any other mode returns the entry unchanged.
		 */
		protected Password cryptEntry(Password... entries) {
			Password entry = null;
			boolean go = entries.length == 1;
			if (go)
			{
				if(copy)
				{
					entry = new Password(entries[0].getLabel(), entries[0].getPassword());
				} else 
				{
					entry = entries[0];
				}
				if (copy)
				{
					entry.setNote(entries[0].getNote());
					entry.setUsername(entries[0].getUsername());
				}
			}
			if (go)
			{
			switch (mode)
			{
			case 0:
				try
				{
					entry.setPassword(PasswordCrypto.encryptWithPassword(entry.getPassword(),
						PasswordCrypto.encryptWithKey(getPin(), getKeyPassword(), getKey())));
				} catch (Exception e)
				{
					Log.e("CRYPTOLOADER", "ERROR ENCRYPTING! " + e.getMessage());
				}
				break;
			case 1:
				try
				{
					entry.setPassword(PasswordCrypto.decryptWithPassword(entry.getPassword(),
						PasswordCrypto.decryptWithKey(getPin(), getKeyPassword(), getKey())));
					if (!TextUtils.isEmpty(entry.getNote()))
					{
						entry.setNote(PasswordCrypto.decryptWithPassword(entry.getNote(),
								PasswordCrypto.decryptWithKey(getPin(), getKeyPassword(), getKey())));
					}
					if (!TextUtils.isEmpty(entry.getUsername()))
					{
						entry.setUsername(PasswordCrypto.decryptWithPassword(entry.getUsername(),
								PasswordCrypto.decryptWithKey(getPin(), getKeyPassword(), getKey())));
					}
				} catch (Exception e)
				{
					Log.e("CRYPTOLOADER", "ERROR DECRYPTING! " + e.getMessage());
				}
				break;
			}
			}

			return entry;
		}

		@Override
		protected void onPostExecute(Password result) {
			super.onPostExecute(result);
			deliverResult(result);
		}

		/**
		 * Mode 1 results go to onPasswordDecrypted and mode 0 results to onPasswordEncrypted.
		 */
		private void deliverResult(Password result) {
			switch (mode)
			{
			case 1:
				callback.onPasswordDecrypted(result);
				break;
			case 0:
				callback.onPasswordEncrypted(result);
				break;
			}
		}

	}

	public void decryptEntry(PasswordListener listener, Password entry) {
		// Copying keeps the caller's entry encrypted.
		decryptEntryAsync(listener, entry, true);
	}

	public void decryptEntryAsync(PasswordListener listener, Password entry, boolean copy) {
		new EntryCryptoTask(listener, 1, copy).execute(entry);
	}

	public boolean hasAccount() {
		return accountDao.hasAccounts(database);
	}
	
	public boolean deleteCategoryEntries(long categoryId)
	{
		// The -1 target deletes the entries; the category itself stays in the full list.
		return removeCategory(categoryId, -1);
	}

	/**
	 * Counts only the entries of the non-empty list as it stands, without refreshing it, and
	 * returns 0 if that list was never created.
	 */
	public int getEntryCount() {
		int count = 0;
		if(nonEmptyCategories != null)
		{
			for(Category c : nonEmptyCategories)
			{
				if(c.getPasswords() != null)
				{
					count += c.getPasswords().size();
				}
			}
		}
		return count;
	}
	
	public boolean commitAccount()
	{
		return saveDatabase(false, false, false);
	}
	
	/**
	 * Deletes the account's entries, categories and account row in one transaction, which commits
	 * whether or not a table held rows of it (a profile without entries has none in table a).
	 */
	public void deleteAccount()
	{
		// Uses the account field directly, not getAccount, so no account is loaded here.
		database.beginTransaction();
		try
		{
			entryDao.deletePasswordsByAccount(database, account);
			categoryDao.deleteCategoriesByAccount(database, account);
			accountDao.deleteAccount(database, account);
			database.setTransactionSuccessful();
		} finally
		{
			database.endTransaction();
		}
	}
	
	////////////////////////////////////////////////////////////////////
	//// GETTERS & SETTERS                                          ////
	////////////////////////////////////////////////////////////////////
	
	public Account getAccount()
	{
		// Lazily loads the first account from the database.
		if(account == null)
		{
			loadAccount();
		}
		
		return account;
	}

	public Password getCurrentEntry() {
		return currentEntry;
	}

	public List<Category> getCategories() {
		if (categories == null)
		{
			// If the DAO returns null, an empty list is kept, so callers can always iterate.
			loadCategories();
			if (categories == null)
			{
				categories = new ArrayList<Category>();
			}
		}

		return categories;
	}

	public List<Category> getNonEmptyCategories() {
		if (nonEmptyCategories == null)
		{
			nonEmptyCategories = new ArrayList<Category>();
		}

		return nonEmptyCategories;
	}

	/**
	 * The list is rebuilt in place, so references obtained from getNonEmptyCategories see the new
	 * contents.
	 */
	public void refreshNonEmptyCategories() {
		if (nonEmptyCategories == null)
		{
			nonEmptyCategories = new ArrayList<Category>();
		}
		else
		{
			nonEmptyCategories.clear();
		}

		if (!CollectionUtil.isNullOrEmpty(getCategories()))
		{
			for(Category c : getCategories())
			{
				if (c.getPasswords() != null && !c.getPasswords().isEmpty())
				{
					this.nonEmptyCategories.add(c);
				}
			}
		}
	}

	public long getCurrentCategoryId() {
		return currentCategoryId;
	}

	public long getSelectedCategoryId() {
		return selectedCategoryId;
	}

	public List<Password> getPendingEntries() {
		return pendingEntries;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public BackupTypes.BackupType getKeySource() {
		return keySource;
	}

	public byte[] getKey() {
		return key;
	}

	public int getPin() {
		return pin;
	}

	public String getKeyPassword() {
		String keyPassword = "Key not found!";

		// A switch on a null enum throws NullPointerException, so the key source must be set
		// first; any other source yields the placeholder text.
		switch (keySource)
		{
		case DEFAULT:
			keyPassword = getAccount().getOrigKey();
			break;
		case BACKUP01:
			keyPassword = getAccount().getBackupKey1();
			break;
		case BACKUP02:
			keyPassword = getAccount().getBackupKey2();
			break;
		}

		return keyPassword;
	}

	////////////////////////////////////////////////////////////////////
	//// LOADING FROM DB                                            ////
	////////////////////////////////////////////////////////////////////
	
	List<Password> loadEntries() {
		return entryDao.getAllPasswords(database);
	}

	List<Category> loadCategories() {
		// Replaces the list, so entries attached in memory are dropped until
		// addEntriesToCategories runs.
		categories = categoryDao.getAllCategories(database);
		return categories;
	}

	public int[] getPasswordPolicy() {
		return passwordPolicy;
	}

	
	///////////////////
	//// RESET STUFF
	
	public void reset()
	{
		if(pendingEntries != null)
		{
			pendingEntries.clear();
		}
		
		if(nonEmptyCategories != null)
		{
			nonEmptyCategories.clear();
		}
		
		if(categories != null)
		{
			final Iterator<Category> iterator = categories.iterator();
			while(iterator.hasNext())
			{
				final Category nextCategory = iterator.next();
				// getAccount may reload the account here, which is why account is cleared only
				// after this loop. Categories of other accounts are kept.
				if(nextCategory.getAccountId() == null || nextCategory.getAccountId().equals(getAccount().getId()))
				{
					iterator.remove();
				}
			}
		}
		
		// The rebuild keeps only the remaining categories of other accounts that still hold
		// entries.
		refreshNonEmptyCategories();
		account = null;
		currentEntry = null;
	}
}
