/*
 * Uploads the locally pending scores, achievements and online stats of a logged-in user and stores
 * the server's reply. doTask reads the database fields, builds the achievement and stats JSON with
 * buildUserAchievements and buildUserStats, calls APIManager.sync, and passes the reply to
 * setUserDetails, which LoginTask also uses. doInBackground wraps doTask with the static
 * _isSyncing flag, which all instances share, so a task that finds it set returns false without
 * contacting the server. With a delegate, a cancelable dialog is shown and onSyncFinished reports
 * the result; without one the task runs silently.
 */
package com.synotor.moneyquiz.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;

import com.synotor.moneyquiz.classes.App;
import com.synotor.moneyquiz.utils.APIManager;
import com.synotor.moneyquiz.utils.Constants;
import com.synotor.moneyquiz.utils.LifeManager;
import com.synotor.moneyquiz.utils.PopUp;
import com.synotor.moneyquiz.utils.PreferencesManager;
import com.synotor.moneyquiz.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONStringer;

public class SyncTask extends AsyncTask<Object, Integer, Boolean> {

	public interface ISyncTaskDelegate {

		public void onSyncFinished(boolean isSuccess);

		public Activity getActivity();
	}

	private ISyncTaskDelegate _delegate;
	private ProgressDialog _pd;
	/**
	 * Static, so it guards across every SyncTask instance; a direct call to doTask does not check
	 * it.
	 */
	private static boolean _isSyncing = false;

	public SyncTask() {

		// With no delegate there is no dialog and no completion callback.
		this(null);
	}

	public SyncTask(ISyncTaskDelegate delegate) {

		_delegate = delegate;
	}

	private void buildProgressDialog() {

		hideProgressDialog();

		if (_delegate == null) {
			return;
		}

		_pd = PopUp.buildProgressDialog(_delegate.getActivity(),
				new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {

						hideProgressDialog();
						try {
							SyncTask.this.cancel(true);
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

		buildProgressDialog();
		if (_pd != null) {
			try {
				_pd.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static Boolean doTask() {

		try {

			Bundle db_fields = App
					.DB()
					.getValues(
							new String[] {
									"db_field_score_temp",
									"db_field_score_week"
											+ Calendar.getInstance().get(
													Calendar.WEEK_OF_YEAR),
									"db_field_achievements",
									"db_field_user_id",
									"db_field_facebook_id",
									"db_field_user_email",
									"db_field_username" });

			// Without a stored server user id, which setUserDetails writes after a successful
			// login or sync, there is nothing to sync and false is returned.
			if (Utils.isEmptyDB(db_fields.getString("db_field_user_id"))) {
				return false;
			}

			String score_temp = db_fields.getString("db_field_score_temp");
			if (Utils.isEmptyDB(score_temp)) {
				score_temp = "0";
			}
			// Same week-of-year suffix as the key requested above, e.g. "db_field_score_week23".
			String score_week = db_fields.getString("db_field_score_week"
					+ Calendar.getInstance().get(Calendar.WEEK_OF_YEAR));

			if (Utils.isEmptyDB(score_week)) {
				score_week = "0";
			}

			JSONObject user_details = APIManager.sync(db_fields
					.getString("db_field_user_id"), db_fields
					.getString("db_field_facebook_id"), db_fields
					.getString("db_field_username"), db_fields
					.getString("db_field_user_email"), PreferencesManager
					.getLanguageShort(), Long.parseLong(score_temp),
					Long.parseLong(score_week),
					PreferencesManager.IsPremium() ? 1 : 0,
					buildUserAchievements(db_fields
							.getString("db_field_achievements")),
					buildUserStats());

			return setUserDetails(user_details);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	protected Boolean doInBackground(Object... params) {

		if (_isSyncing) {
			return false;
		}
		// doTask catches its own exceptions and returns, so the flag is reset after each run.
		_isSyncing = true;
		Boolean result = doTask();
		_isSyncing = false;
		return result;
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();

		hideProgressDialog();

		if (_delegate != null) {
			_delegate.onSyncFinished(false);

			// The delegate is dropped so no later callback can reach it after the failure report.
			_delegate = null;
		}
	}

	@Override
	protected void onPostExecute(Boolean result) {

		hideProgressDialog();

		if (_delegate != null) {
			// A null result is reported as failure.
			_delegate.onSyncFinished(result != null && result);
		}
	}

	/**
	 * Converts the saved achievements string ("id,timestamp" pairs separated
	 * by spaces) to a json object in String format.
	 * 
	 * @param savedAchievements
	 *            The user's saved achievements.
	 * @return The user's achievements in String format.
	 */
	public static String buildUserAchievements(String savedAchievements) {

		// Empty input yields "" rather than "{}".
		String achievements = "";
		if (!Utils.isEmptyDB(savedAchievements)) {
			JSONStringer json_object = new JSONStringer();
			try {
				json_object.object();
				// Each space-separated token must be "id,timestamp". A token without a comma
				// throws on parts[1], and only that pair is skipped. For example, "3,1400 7,1500"
				// gives {"3":"1400","7":"1500"}, with values as strings. An empty input returns
				// "", not "{}".
				for (String pair : savedAchievements.split(" ")) {
					String[] parts = pair.split(",");
					try {
						json_object.key(parts[0]).value(parts[1]);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				json_object.endObject();
			} catch (Exception e) {

				e.printStackTrace();
			}
			achievements = json_object.toString();
		}
		return achievements;
	}

	/**
	 * Gets the stats from the preferences manager.
	 * 
	 * @return The gathered stats in json object format.
	 */
	public static String buildUserStats() {

		// Builds e.g.
		// {"post_key_stats_games_total":5,...,"post_key_stats_questions_total":{"1":3,"2":0},"post_key_stats_questions_correct":{"1":2,"2":0}},
		// with one entry per category id in the database and 0 for counters never saved. These
		// "_online" counters are the ones setUserDetails zeroes after a successful reply, so each
		// upload carries only what built up since the previous one.
		JSONStringer json_object = new JSONStringer();
		try {
			json_object.object().key("post_key_stats_games_total")
					.value(PreferencesManager.getSavedValue(
							"preferences_stats_games_total_online", 0L))
					.key("post_key_stats_games_won")
					.value(PreferencesManager.getSavedValue(
							"preferences_stats_games_won_online", 0L))
					.key("post_key_stats_games_perfect")
					.value(PreferencesManager.getSavedValue(
							"preferences_stats_games_perfect_online", 0L))
					.key("post_key_stats_lost_in_first_question")
					.value(PreferencesManager
							.getSavedValue(
									"preferences_stats_lost_first_question_online",
									0L))
					.key("post_key_stats_lost_in_last_question")
					.value(PreferencesManager
							.getSavedValue(
									"preferences_stats_lost_last_question_online",
									0L))
					.key("post_key_stats_questions_total").object();

			// The ids are read once and used for both nested objects, so the totals and
			// correct-answer objects have the same keys.
			ArrayList<Integer> ids = App.DB().getCategoriesIds();

			for (int id : ids) {
				json_object.key(id + "").value(
						PreferencesManager.getSavedValue(
								"preferences_stats_question_total_online_"
										+ id, 0L));
			}

			// endObject closes the totals object before the correct-answers object opens.
			json_object.endObject()
					.key("post_key_stats_questions_correct").object();

			for (int id : ids) {
				json_object
						.key(id + "")
						.value(PreferencesManager
								.getSavedValue(
										"preferences_stats_question_correct_online_"
												+ id, 0L));
			}

			// Closes the correct-answers object and then the outer object.
			json_object.endObject().endObject();
		} catch (Exception e) {

			e.printStackTrace();
		}
		return json_object.toString();
	}

	/**
	 * Applies a login or sync reply: returns false and writes nothing when ErrorCode is missing or
	 * not success. On success it zeroes the pending online counters, stores the server's user
	 * fields, lives, premium flag, stats and podium, and writes the database fields last in one
	 * insertValues call.
	 */
	public static boolean setUserDetails(JSONObject APIResult) {

		try {
			if (!APIResult.has("ErrorCode") || APIResult.getInt("ErrorCode") != Constants.ERROR_CODE_SUCCESS) {
				return false;
			}

			// These are the same keys buildUserStats sent, zeroed now that the server has accepted
			// them.
			PreferencesManager.saveValue(
					"preferences_stats_games_total_online", 0L);
			PreferencesManager.saveValue(
					"preferences_stats_games_won_online", 0L);
			PreferencesManager.saveValue(
					"preferences_stats_games_perfect_online", 0L);
			PreferencesManager.saveValue(
					"preferences_stats_lost_first_question_online", 0L);
			PreferencesManager.saveValue(
					"preferences_stats_lost_last_question_online", 0L);

			ArrayList<Integer> ids = App.DB().getCategoriesIds();

			for (int id : ids) {
				PreferencesManager.saveValue(
						"preferences_stats_question_total_online_" + id,
						0L);
				PreferencesManager
						.saveValue(
								"preferences_stats_question_correct_online_"
										+ id, 0L);
			}

			// Parallel lists: entry i of fields is written with entry i of values at the end.
			ArrayList<String> fields = new ArrayList<String>();
			ArrayList<String> values = new ArrayList<String>();

			// The pending temporary and weekly scores reset to "0" once the server has them.
			fields.add("db_field_score_temp");
			values.add("0");

			fields.add("db_field_score_week"
					+ Calendar.getInstance().get(Calendar.WEEK_OF_YEAR));
			values.add("0");

			JSONObject jsonObj;

			jsonObj = APIResult.getJSONObject("User");

			fields.add("db_field_user_id");
			values.add(jsonObj.getLong("id") + "");
			fields.add("db_field_facebook_id");
			values.add(jsonObj.getLong("idFacebook") + "");
			fields.add("db_field_username");
			values.add(jsonObj.getString("Name"));
			fields.add("db_field_user_email");
			values.add(jsonObj.getString("Email"));
			fields.add("db_field_user_country");
			values.add(jsonObj.getString("Country"));

			fields.add("db_field_score");
			values.add(jsonObj.getLong("Score") + "");
			// Only a reply that carries "cover", as LoginTask's always does, overwrites the stored
			// cover photo.
			if (APIResult.has("cover")) {
				fields.add("db_field_user_cover_photo");
				values.add(APIResult.getString("cover"));
			}

			LifeManager.setExtraLives(jsonObj.getInt("LifeBonus"));

			JSONArray achievements = jsonObj.getJSONArray("Achievements");

			// Rebuilds the space-separated "id,timestamp" format that buildUserAchievements
			// parses, e.g. entries {3,1400} and {7,1500} give "3,1400 7,1500"; the server's list
			// replaces the local one.
			String user_achievements = "";
			for (int i = 0; i < achievements.length(); i++) {

				JSONObject achievement = achievements.getJSONObject(i);

				user_achievements += (user_achievements.equals("") ? ""
						: " ") + achievement.getInt("idAchievement") + ","
						+ achievement.getInt("Timestamp");
			}
			fields.add("db_field_achievements");
			values.add(user_achievements);

			JSONObject stats = jsonObj.getJSONObject("Stats");

			JSONObject questions_total = stats.getJSONObject("QuestionsTotal");
			JSONObject questions_correct = stats
					.getJSONObject("QuestionsCorrect");
			PreferencesManager.setIsPremium(jsonObj.getInt("IsPremium") == 1);

			// Server totals go under keys without "_online", separate from the pending counters
			// zeroed above.
			PreferencesManager.saveValue("preferences_stats_games_total",
					stats.getLong("GamesTotal"));

			PreferencesManager.saveValue("preferences_stats_games_won",
					stats.getLong("GamesWon"));

			PreferencesManager.saveValue(
					"preferences_stats_games_perfect",
					stats.getLong("GamesPerfect"));

			PreferencesManager.saveValue(
					"preferences_stats_lost_first_question",
					stats.getLong("LostInFirstQuestion"));
			PreferencesManager.saveValue(
					"preferences_stats_lost_last_question",
					stats.getLong("LostInLastQuestion"));

			// Each category is read in its own try, so a category missing from the reply skips
			// only its own key.
			for (int id : ids) {
				try {
					PreferencesManager.saveValue(
							"preferences_stats_question_total_" + id,
							questions_total.getLong(id + ""));
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					PreferencesManager.saveValue(
							"preferences_stats_question_correct_" + id,
							questions_correct.getLong(id + ""));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			JSONObject podium = stats.getJSONObject("Podium");

			// The podium object is read under keys "1" to "3".
			for (int i = 1; i <= 3; i++) {
				try {
					PreferencesManager.saveValue(
							"preferences_stats_podium_" + i,
							podium.getLong("" + i));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// The database is written last, so an exception before this point leaves these fields
			// unchanged, although preferences saved above stay saved.
			App.DB().insertValues(fields.toArray(new String[fields.size()]),
					values.toArray(new String[values.size()]));

			return true;
		} catch (Exception e) {

			e.printStackTrace();
		}
		return false;
	}
}
