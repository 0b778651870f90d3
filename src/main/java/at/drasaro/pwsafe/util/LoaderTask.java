/*
 * Loads every entry and category through the shared PasswordManager on a background thread and
 * files each entry under its category. It then logs the elapsed time and posts message 18 to the
 * handler on the main thread.
 */
package at.drasaro.pwsafe.util;

import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import java.util.List;

import at.drasaro.pwsafe.model.Password;

public class LoaderTask extends AsyncTask {

	private Handler handler;
	private long startTime;
	
	public LoaderTask(Handler handler)
	{
		this.handler = handler;
	}
	
	@Override
	protected Object doInBackground(Object[] params) {
		return loadEntriesInBackground();
	}

	@Override
	protected void onPostExecute(Object result) {
		onLoaded((Void) result);
	}

	/**
	 * Entries are loaded before the categories because loadCategories replaces the category list,
	 * and the entries are then attached to the freshly loaded categories.
	 */
	protected Void loadEntriesInBackground(Void... params) {
		List<Password> entries = PasswordManager.getInstance().loadEntries();
		PasswordManager.getInstance().loadCategories();
		PasswordManager.getInstance().addEntriesToCategories(entries);

		return null;
	}

	protected void onLoaded(Void result) {
		super.onPostExecute(result);
		
		long time = System.nanoTime() - startTime;
		Log.i("LOADERTASK", String.format("Finished in [%d] ns", time));

		// signals that the entries are loaded
		handler.sendEmptyMessage(18);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
		startTime = System.nanoTime();
	}
}
