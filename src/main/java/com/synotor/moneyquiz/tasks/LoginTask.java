/*
 * Logs a user in from a Facebook profile object on a background thread and stores the server's
 * reply locally. onPreExecute shows a cancelable spinner on the delegate's activity.
 * doInBackground reads the pending scores and achievements from the app database, sends them with
 * the profile fields to APIManager.login, and hands the reply to SyncTask.setUserDetails. The
 * delegate hears onLoginFinished once, from either onPostExecute or onCancelled, and cancelling
 * the dialog cancels the task.
 */
package com.synotor.moneyquiz.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;

import com.synotor.moneyquiz.R;
import com.synotor.moneyquiz.classes.App;
import com.synotor.moneyquiz.utils.APIManager;
import com.synotor.moneyquiz.utils.AchievementsManager;
import com.synotor.moneyquiz.utils.PreferencesManager;
import com.synotor.moneyquiz.utils.Utils;

import java.util.Calendar;

import org.json.JSONObject;

public class LoginTask extends AsyncTask<Object, Integer, Boolean> {

	private ProgressDialog _pd;

	/**
	 * Must hold "id" and "name", since getString throws without them and the login then returns
	 * false; "cover", "email" and "locale" are optional.
	 */
	private final JSONObject _facebookObject;

	private ILoginTaskDelegate _delegate;

	public interface ILoginTaskDelegate {

		public void onLoginFinished(boolean isSuccess);

		public Activity getActivity();
	}

	public LoginTask(ILoginTaskDelegate delegate, JSONObject facebookObject) {

		_delegate = delegate;
		_facebookObject = facebookObject;
	}

	private void buildProgressDialog(int msg) {

		// Any dialog from an earlier build is dismissed before _pd is replaced, so two spinners
		// are never left on screen.
		hideProgressDialog();

		if (_delegate == null) {
			return;
		}

		_pd = new ProgressDialog(_delegate.getActivity());
		_pd.setIndeterminate(true);
		_pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		_pd.setCancelable(true);
		_pd.setMessage(App.getMyString(msg));
		_pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {

				hideProgressDialog();
				try {
					// cancel(true) interrupts the background thread and ends the task in
					// onCancelled, which reports failure to the delegate.
					LoginTask.this.cancel(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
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

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		buildProgressDialog(R.string.login);
		if (_pd != null) {
			try {
				_pd.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected Boolean doInBackground(Object... params) {

		try {

			// The weekly score key carries the current week of the year, so in week 23 the field
			// read is "db_field_score_week23".
			Bundle db_fields = App
					.DB()
					.getValues(
							new String[] {
									"db_field_score_temp",
									"db_field_score_week"
											+ Calendar.getInstance().get(
													Calendar.WEEK_OF_YEAR),
									"db_field_achievements" });
			String score_temp = db_fields.getString("db_field_score_temp");
			// Empty fields become "0" so Long.parseLong below does not throw; a non-numeric value
			// still throws and the login returns false.
			if (Utils.isEmptyDB(score_temp)) {
				score_temp = "0";
			}
			String score_week = db_fields.getString("db_field_score_week"
					+ Calendar.getInstance().get(Calendar.WEEK_OF_YEAR));
			if (Utils.isEmptyDB(score_week)) {
				score_week = "0";
			}

			// The cover URL comes from cover.source when both exist; otherwise it stays "".
			String cover = "";
			if (_facebookObject.has("cover")) {
				JSONObject coverObj = _facebookObject.getJSONObject("cover");
				if (coverObj.has("source")) {
					cover = coverObj.getString("source");
				}
			}
			// Without a profile locale, the original device locale is sent, e.g. "en" and "US"
			// give "en_US"; premium is sent as 1 or 0.
			JSONObject user_details = APIManager.login(
					_facebookObject.getString("id"),
					_facebookObject.getString("name"),
					_facebookObject.optString("email", ""),
					_facebookObject.optString("locale",
							PreferencesManager.originalLocaleLanguage() + "_"
									+ PreferencesManager.originalLocaleCountry()),
					PreferencesManager.getLanguageShort(),
					Long.parseLong(score_temp),
					Long.parseLong(score_week),
					PreferencesManager.IsPremium() ? 1 : 0,
					SyncTask.buildUserAchievements(db_fields
							.getString("db_field_achievements")), SyncTask
							.buildUserStats());

			// Because "cover" is always present here, setUserDetails always overwrites the stored
			// cover photo, with "" when the profile has none.
			user_details.put("cover", cover);

			return SyncTask.setUserDetails(user_details);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();

		hideProgressDialog();

		if (_delegate != null) {
			_delegate.onLoginFinished(false);

			_delegate = null;
		}
	}

	@Override
	protected void onPostExecute(Boolean result) {

		hideProgressDialog();

		// The session-change time is saved whether the login succeeded or not.
		PreferencesManager.saveValue("FB_EVENT_SESSION_STATE_CHANGED",
				System.currentTimeMillis());
		if (_delegate != null) {
			// A null result counts as failure, and the login achievement is checked only on
			// success.
			_delegate.onLoginFinished(result != null && result);
			if (result != null && result) {
				AchievementsManager.checkLoginAchievement(_delegate
						.getActivity());
			}
		}
	}
}
