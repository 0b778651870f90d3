package at.drasaro.pwsafe.util;

import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;

import at.drasaro.pwsafe.model.Password;

import java.util.Arrays;

public class EntryDecryptTask extends AsyncTask {
	private Handler handler;

	public EntryDecryptTask(Handler handler) {
		this.handler = handler;
	}

	@Override
	protected Object doInBackground(Object[] params) {
		return processEntry(Arrays.copyOf(params, params.length, Password[].class));
	}

	/**
	 * Encrypts the entry, then stores it. Returns null when no entry is given, encrypting fails
	 * (nothing is stored then) or storing returns null.
	 */
	protected Password processEntry(Password... entries) {
		if (entries.length > 0)
		{
			Password entry = entries[0];

			try
			{
				encrypt(entry);
			} catch (IllegalStateException e)
			{
				return null;
			}
			if (PasswordManager.getInstance().saveEntry(entry) != null)
			{
				return entry;
			}
		}

		return null;
	}

	/**
	 * Encrypts the password and any non-empty note and username in place, the fields that
	 * decrypting an entry opens.
	 */
	public static void encrypt(Password entry) {
		entry.setPassword(PasswordManager.getInstance().encrypt(entry.getPassword()));
		entry.setNote(!TextUtils.isEmpty(entry.getNote()) ? PasswordManager.getInstance().encrypt(entry.getNote()) : entry.getNote());
		entry.setUsername(!TextUtils.isEmpty(entry.getUsername()) ? PasswordManager.getInstance().encrypt(entry.getUsername()) : entry.getUsername());
	}

	/**
	 * Sends 42 for a stored entry and 43 otherwise. Nothing is sent without a handler.
	 */
	protected void notifyResult(Password entry) {
		if (entry != null && handler != null)
		{
			handler.sendEmptyMessage(42);
		}
		else if (handler != null)
		{
			handler.sendEmptyMessage(43);
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		notifyResult((Password) result);
	}

	@Override
	protected void onPreExecute() {
		handler.sendEmptyMessage(41);
	}
}
