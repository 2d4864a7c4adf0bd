/*
 * Checks the server for newer question-database versions per language and, on request, downloads
 * them. startUpdateCheck runs VerificaUpdateTask, which sends the local version of each supported
 * language, fills _onlineVersion from the reply and reports through onUpdateExists. startDBUpdate
 * runs UpdateTask only after a successful check, downloading each listed language, recording the
 * new versions and recreating the database. The static isCheckingUpdate and isUpdating flags are
 * shared by all instances and cleared only by stop(), which UpdateTask calls when done; another
 * check can start only after that. Starting a task cancels the instance's previous one.
 */
package com.synotor.moneyquiz.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.synotor.moneyquiz.classes.App;
import com.synotor.moneyquiz.db.DB;
import com.synotor.moneyquiz.utils.APIManager;
import com.synotor.moneyquiz.utils.Constants;
import com.synotor.moneyquiz.utils.PopUp;
import com.synotor.moneyquiz.utils.PreferencesManager;
import com.synotor.moneyquiz.utils.Utils;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class Update {

	/**
	 * When false the check runs without a dialog; the value is also passed on to onUpdateExists.
	 */
	private boolean _showPopUp = false;

	public interface IUpdateTaskDelegate {

		public void onUpdateExists(boolean hasUpdate, boolean showPopUp);

		public void onUpdateFinished(boolean isSuccess);

		public Activity getActivity();

		public Context getContext();

	}

	public static boolean isCheckingUpdate = false;
	public static boolean isUpdating = false;
	private boolean _hasUpdate = false;

	/**
	 * Maps a language code to its server version; filled by the check, walked by UpdateTask and
	 * stored by updateVersions.
	 */
	private HashMap<String, Integer> _onlineVersion = new HashMap<String, Integer>();

	private IUpdateTaskDelegate _delegate;
	private AsyncTask<String, Void, Boolean> _currentTask;
	private ProgressDialog _pd;

	public Update(IUpdateTaskDelegate delegate, boolean showPopUp) {

		_delegate = delegate;

		_showPopUp = showPopUp;
	}

	public void startUpdateCheck() {

		if (_delegate != null && !isCheckingUpdate) {
			isCheckingUpdate = true;
			isUpdating = false;
			_hasUpdate = false;
			// A fresh map keeps entries from an earlier check from being downloaded again.
			_onlineVersion = new HashMap<String, Integer>();

			if (_currentTask != null) {
				try {
					_currentTask.cancel(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			_currentTask = new VerificaUpdateTask();
			_currentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	public void startDBUpdate() {

		// _hasUpdate is true after a success reply with a Versions object, even an empty one, or a
		// non-empty Versions array.
		if (_hasUpdate && _delegate != null && !isUpdating) {

			isUpdating = true;

			if (_currentTask != null) {
				try {
					_currentTask.cancel(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			_currentTask = new UpdateTask();
			_currentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	public void stop() {

		// Clearing the delegate first makes running tasks skip their callbacks and stops
		// UpdateTask's download loop.
		_delegate = null;
		hideProgressDialog();
		if (_currentTask != null) {
			try {
				_currentTask.cancel(true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		isCheckingUpdate = false;
		isUpdating = false;
		_hasUpdate = false;
		_onlineVersion = new HashMap<String, Integer>();
	}

	private void buildProgressDialog() {

		hideProgressDialog();

		if (_delegate == null) {
			return;
		}

		_pd = PopUp.buildProgressDialog(_delegate.getContext(),
				new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {

						hideProgressDialog();
						if (_currentTask != null) {
							try {
								_currentTask.cancel(true);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						// A cancelled task ends in onCancelled only, so the flags are cleared here.
						stop();
					}
				});
	}

	private void hideProgressDialog() {

		if (_pd != null) {
			try {
				_pd.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private class UpdateTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			buildProgressDialog();
			if (_pd != null) {
				try {
					_pd.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		protected Boolean doInBackground(String... params) {

			// Downloads every language the server returned and stops at the first failure, or
			// once stop() has cleared the delegate. Languages already downloaded stay downloaded.
			for (String langShort : _onlineVersion.keySet()) {

				// Read once into a local, since stop() can null _delegate on the UI thread during
				// the loop.
				IUpdateTaskDelegate delegate = _delegate;
				if (delegate == null || !APIManager.downloadDatabase(delegate.getContext(), this,
						langShort)) {
					return false;
				}
			}

			return true;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();

			hideProgressDialog();
		}

		@Override
		protected void onPostExecute(Boolean result) {

			hideProgressDialog();

			if (_delegate != null) {

				if (result) {
					// New versions are recorded, and the database recreated, only when every
					// download succeeded.
					App.DB().updateVersions(_onlineVersion);
					App.RecreateDB();
				}

				_delegate.onUpdateFinished(result);
			}
			// Resets the shared flags, so a new check can start afterwards.
			stop();
		}
	}

	private class VerificaUpdateTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			if (_showPopUp) {
				buildProgressDialog();
				if (_pd != null) {
					try {
						_pd.show();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();

			// Only the dialog is hidden; the flags stay set until stop() runs.
			hideProgressDialog();
		}

		@Override
		protected Boolean doInBackground(String... params) {

			if (!isCancelled()) {

				// Builds the request body, e.g. two languages a and b with stored versions 3 and 5
				// give {"a":3,"b":5}; a language with no stored version sends DB's default.
				String jsonString = "{";
				for (int i = 0; i < PreferencesManager.SUPPORTED_LANGUAGES.length; i++) {
					String language = PreferencesManager.SUPPORTED_LANGUAGES[i];
					String version = App.DB().getValue(
							"db_field_online_version_" + language);
					if (Utils.isEmptyDB(version)) {
						version = DB.getDefaultOnlineVersion(language) + "";
					}
					jsonString += (!jsonString.equals("{") ? "," : "")
							+ "\"" + language + "\":" + version;
				}
				jsonString += "}";

				JSONObject apiResult = APIManager.getVersion(jsonString);
				try {
					if (apiResult != null && apiResult.has("ErrorCode")
							&& apiResult.getInt("ErrorCode") == Constants.ERROR_CODE_SUCCESS) {
						// Versions may be an object like {"a":4} or an array of one-key objects
						// like [{"a":4}]; for each array element only its first key is read, and
						// an empty array gives false.
						if (apiResult.get("Versions") instanceof JSONObject) {
							JSONObject answer = apiResult
									.getJSONObject("Versions");
							if (answer != null) {
								Iterator<String> i = answer.keys();
								while (i.hasNext()) {
									String key = i.next();
									_onlineVersion.put(key, answer.getInt(key));
								}
								return true;
							}
						} else {
							JSONArray answer_array = apiResult
									.getJSONArray("Versions");
							if (answer_array != null && answer_array.length() > 0) {
								for (int i = 0; i < answer_array.length(); i++) {
									JSONObject answer = answer_array.getJSONObject(i);
									String key = answer.names().getString(0);
									_onlineVersion.put(key, answer.getInt(key));
								}
								return true;
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {

			hideProgressDialog();

			// The result is kept even when the delegate is gone, since startDBUpdate checks it.
			_hasUpdate = result;
			if (_delegate != null) {
				_delegate.onUpdateExists(_hasUpdate, _showPopUp);
			}
		}
	}

}
