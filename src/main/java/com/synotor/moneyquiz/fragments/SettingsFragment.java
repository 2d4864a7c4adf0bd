/*
 * Builds a settings overlay whose rows toggle sound and music, open language and rules dialogs,
 * start a question update, compose a feedback email, and trigger login or logout through the
 * hosting SuperActivity. Row clicks come to onClick here, except the profile, quit and store rows,
 * which go to the activity's listener held by SuperFragment. refreshView redraws icons, localized
 * labels and row visibility from preferences, the stored login id and the screen-type flags set by
 * setScreenType. It runs on resume, after each toggle and on login-state preference changes.
 * onBackPressed lets the host close an open dialog before it handles back itself.
 */
package com.synotor.moneyquiz.fragments;

import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.synotor.moneyquiz.PlayActivity;
import com.synotor.moneyquiz.R;
import com.synotor.moneyquiz.classes.App;
import com.synotor.moneyquiz.classes.SuperActivity;
import com.synotor.moneyquiz.db.DB;
import com.synotor.moneyquiz.fragments.dialogs.LanguageDialogFragment;
import com.synotor.moneyquiz.fragments.dialogs.RulesDialogFragment;
import com.synotor.moneyquiz.utils.MediaUtils;
import com.synotor.moneyquiz.utils.PopUp;
import com.synotor.moneyquiz.utils.PreferencesManager;
import com.synotor.moneyquiz.utils.TestConnection;
import com.synotor.moneyquiz.utils.Utils;
import com.synotor.moneyquiz.views.extended.OverScrollView;

import java.util.Locale;

public class SettingsFragment extends SuperFragment implements View.OnClickListener, View.OnTouchListener {

	/**
	 * Last dialog instances shown; kept so repeated taps don't stack copies and so back can
	 * dismiss them.
	 */
	LanguageDialogFragment languageDialogFragment;
	RulesDialogFragment rulesDialogFragment;
	/**
	 * Set only by setScreenType; Game hides the language, update, feedback, login, logout and
	 * profile rows and shows quit, while Profile hides only the profile row.
	 */
	boolean _isOnGame = false;
	boolean _isProfile = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// mView is assigned before initUI because both initUI and refreshView read it.
		mView = inflater.inflate(R.layout.fragment_settings, container, false);

		initUI();

		return mView;
	}

	private void initUI() {

		mView.bringToFront();

		// The inner buttons are made non-clickable so taps fall through to their container rows,
		// which carry the listeners set below.
		mView.findViewById(R.id.soundButton).setClickable(false);
		mView.findViewById(R.id.backgroundMusicButton).setClickable(false);
		mView.findViewById(R.id.languageButton).setClickable(false);
		mView.findViewById(R.id.rulesButton).setClickable(false);
		mView.findViewById(R.id.profileButton).setClickable(false);
		mView.findViewById(R.id.updateQuestionsButton).setClickable(false);
		mView.findViewById(R.id.feedbackButton).setClickable(false);
		mView.findViewById(R.id.logoutButton).setClickable(false);
		mView.findViewById(R.id.quitTheGameButton).setClickable(false);
		mView.findViewById(R.id.loginButton).setClickable(false);
		mView.findViewById(R.id.storeButton).setClickable(false);

		mView.findViewById(R.id.soundContainerLinearLayout).setOnClickListener(this);
		mView.findViewById(R.id.backgroundMusicContainerLinearLayout).setOnClickListener(this);
		mView.findViewById(R.id.languageContainerLinearLayout).setOnClickListener(this);
		mView.findViewById(R.id.rulesContainerLinearLayout).setOnClickListener(this);
		// Profile, quit and store rows use mListener, the activity cast in SuperFragment.onAttach,
		// so the host handles them and their ids reach no case in onClick; if the activity is not
		// an OnClickListener, mListener is null and these rows get no listener.
		mView.findViewById(R.id.profileContainerLinearLayout).setOnClickListener(mListener);
		mView.findViewById(R.id.updateQuestionsContainerLinearLayout).setOnClickListener(this);
		mView.findViewById(R.id.feedbackContainerLinearLayout).setOnClickListener(this);
		mView.findViewById(R.id.logOutContainerLinearLayout).setOnClickListener(this);
		mView.findViewById(R.id.quitTheGameContainerLinearLayout).setOnClickListener(mListener);
		mView.findViewById(R.id.loginContainerLinearLayout).setOnClickListener(this);
		mView.findViewById(R.id.storeContainerLinearLayout).setOnClickListener(mListener);

		// The root takes clicks and touches itself: its clicks fall to the default case and
		// onTouch consumes every touch.
		mView.setOnClickListener(this);
		mView.setOnTouchListener(this);
		
		// getView() is still null here because onCreateView has not returned yet, so this call
		// returns at its first check and the first real draw happens in onResume.
		refreshView();
	}

	@Override
	public void onResume() {
		// super.onResume registers the preference listener and already calls refreshView, so the
		// view is refreshed twice on each resume.
		super.onResume();
		refreshView();
	}

	@Override
	public void onClick(View v) {
		// Each handled row plays the click sound before running its action.
		switch (v.getId()) {
		case R.id.soundContainerLinearLayout:
			MediaUtils.playClick();

			doButtonSound();
			break;

		case R.id.backgroundMusicContainerLinearLayout:
			MediaUtils.playClick();

			doButtonMusic();
			
			break;

		case R.id.languageContainerLinearLayout:
			MediaUtils.playClick();

			doButtonLanguage();
			break;

		case R.id.rulesContainerLinearLayout:
			MediaUtils.playClick();

			doButtonRules();
			break;
			
		case R.id.updateQuestionsContainerLinearLayout:
			MediaUtils.playClick();

			doButtonUpdateQuestions();
			break;
			
		case R.id.feedbackContainerLinearLayout:
			MediaUtils.playClick();
			
			doButtonSuggestion();
			break;
			
		case R.id.logOutContainerLinearLayout:
			MediaUtils.playClick();
			
			doButtonLogout();
			break;
			
		case R.id.loginContainerLinearLayout:
			MediaUtils.playClick();
			
			doButtonLogin();
			break;

		default:
			break;
		}
	}
	
	/**
	 * Resets the settings scroll position; the cast expects settingsScrollView to be an
	 * OverScrollView, and any exception is only logged.
	 */
	public void scrollToTop(){
		if(getView() != null){
			try {
				((OverScrollView) getView().findViewById(R.id.settingsScrollView)).scrollToTop();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Example: ScreenType.Normal clears both flags, so login or logout, profile, language, update
	 * and feedback rows all show.
	 */
	public void setScreenType(ScreenType screenType) {
		this._isOnGame = screenType == ScreenType.Game;
		this._isProfile = screenType == ScreenType.Profile;

		refreshView();
	}
	
	@Override
	public void refreshView(){
		// Returns until the fragment's view exists, so a setScreenType call before the view is
		// created only stores the flags.
		if(getView() == null || mView == null)
			return;

		((ImageView) mView.findViewById(R.id.soundIconImage)).setImageResource(PreferencesManager.canPlaySound() ? R.drawable.icn_sound_on : R.drawable.icn_sound_off);
		((ImageView) mView.findViewById(R.id.backgroundMusicIconImage)).setImageResource(PreferencesManager.canPlayMusic() ? R.drawable.icn_music_on : R.drawable.icn_music_off);
		((ImageView) mView.findViewById(R.id.languageImageView)).setImageResource(PreferencesManager.getLanguageFlag());

		((Button) mView.findViewById(R.id.soundButton)).setText(App.getLocalizedString(R.string.sounds));
		((Button) mView.findViewById(R.id.backgroundMusicButton)).setText(App.getLocalizedString(R.string.backgroundMusic));
		((Button) mView.findViewById(R.id.languageButton)).setText(App.getLocalizedString(R.string.selfLanguage));
		((Button) mView.findViewById(R.id.rulesButton)).setText(App.getLocalizedString(R.string.rules));
		((Button) mView.findViewById(R.id.profileButton)).setText(App.getLocalizedString(R.string.profile));
		((Button) mView.findViewById(R.id.updateQuestionsButton)).setText(App.getLocalizedString(R.string.updateQuestions));
		((Button) mView.findViewById(R.id.feedbackButton)).setText(App.getLocalizedString(R.string.feedback));
		((Button) mView.findViewById(R.id.logoutButton)).setText(App.getLocalizedString(R.string.logout));
		((Button) mView.findViewById(R.id.quitTheGameButton)).setText(App.getLocalizedString(R.string.quit));
		((Button) mView.findViewById(R.id.loginButton)).setText(App.getLocalizedString(R.string.login));
		((Button) mView.findViewById(R.id.storeButton)).setText(App.getLocalizedString(R.string.store));

		// Whether a login id is stored in the DB decides which of the logout and login rows shows;
		// neither shows in game mode.
		boolean emptyDB = Utils.isEmptyDB(App.DB().getValue("db_field_facebook_id"));
		
		mView.findViewById(R.id.logOutContainerLinearLayout).setVisibility(!emptyDB && !_isOnGame ? View.VISIBLE : View.GONE);
		mView.findViewById(R.id.logOutSeparatorView).setVisibility(!emptyDB && !_isOnGame  ? View.VISIBLE : View.GONE);
		mView.findViewById(R.id.loginContainerLinearLayout).setVisibility(emptyDB && !_isOnGame ? View.VISIBLE : View.GONE);
		mView.findViewById(R.id.loginSeparatorView).setVisibility(emptyDB && !_isOnGame  ? View.VISIBLE : View.GONE);
		mView.findViewById(R.id.profileContainerLinearLayout).setVisibility(!_isOnGame && !_isProfile ? View.VISIBLE : View.GONE);
		mView.findViewById(R.id.profileSeparatorView).setVisibility(!_isOnGame && !_isProfile ? View.VISIBLE : View.GONE);
		mView.findViewById(R.id.quitTheGameContainerLinearLayout).setVisibility(_isOnGame ? View.VISIBLE : View.GONE);
		mView.findViewById(R.id.quitSeparatorView).setVisibility(_isOnGame ? View.VISIBLE : View.GONE);
		// The store row and its separator are hidden in every mode.
		mView.findViewById(R.id.storeContainerLinearLayout).setVisibility(View.GONE);
		mView.findViewById(R.id.storeSeparatorView).setVisibility(View.GONE);
		mView.findViewById(R.id.languageContainerLinearLayout).setVisibility(_isOnGame ? View.GONE : View.VISIBLE);
		mView.findViewById(R.id.languageSeparatorView).setVisibility(_isOnGame ? View.GONE : View.VISIBLE);
		mView.findViewById(R.id.updateQuestionsContainerLinearLayout).setVisibility(_isOnGame ? View.GONE : View.VISIBLE);
		mView.findViewById(R.id.updateSeparatorView).setVisibility(_isOnGame ? View.GONE : View.VISIBLE);
		mView.findViewById(R.id.feedbackContainerLinearLayout).setVisibility(_isOnGame ? View.GONE : View.VISIBLE);
		mView.findViewById(R.id.feedbackTheGameSeparatorView).setVisibility(_isOnGame ? View.GONE : View.VISIBLE);
	}

	/**
	 * Flips the stored sound flag and redraws the icon.
	 */
	private void doButtonSound() {
		PreferencesManager.setSoundSettings(!PreferencesManager.canPlaySound());

		refreshView();
	}

	/**
	 * Flips the stored music flag; playback is started or stopped right away only when hosted by
	 * PlayActivity, elsewhere just the setting changes.
	 */
	private void doButtonMusic() {
		PreferencesManager.setMusicSettings(!PreferencesManager.canPlayMusic());

		if(getActivity() instanceof PlayActivity)
        {
            if(PreferencesManager.canPlayMusic())
                MediaUtils.playMusic();
            else
                MediaUtils.stopMusic();
        }

        refreshView();
	}

	/**
	 * Both login and logout cast the host to SuperActivity, so this fragment expects to live in
	 * one.
	 */
	private void doButtonLogout() {
		((SuperActivity) getActivity()).doFacebookLogout();
	}
	
	private void doButtonLogin() {
		((SuperActivity) getActivity()).doFacebookLogin();
	}

	/**
	 * Synchronized and visibility-checked so a tap while the language dialog is showing opens no
	 * second copy.
	 */
	private synchronized void doButtonLanguage() {
		if(languageDialogFragment != null && languageDialogFragment.isVisible()) return;

		languageDialogFragment = new LanguageDialogFragment();
		
		languageDialogFragment.show(getFragmentManager(), LanguageDialogFragment.getNameTag());
	}

	private synchronized void doButtonRules() {
		if(rulesDialogFragment != null && rulesDialogFragment.isVisible()) return;

		rulesDialogFragment = new RulesDialogFragment();

		// If the fragment's view is gone, the new dialog is kept in the field but not shown.
		if (getView() == null)
			return;

		rulesDialogFragment.show(getFragmentManager(), RulesDialogFragment.getNameTag());
	}

	private synchronized void doButtonUpdateQuestions() {

		// With a connection the activity's update check runs with true; otherwise a one-button
		// alert appears whose click plays the sound and dismisses it.
		if (TestConnection.test())
		((SuperActivity) getActivity()).startUpdateCheck(true);
		else
		PopUp.showAlertDialog1Button(getActivity(), R.string.connectionError, "OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				MediaUtils.playClick();

				dialog.dismiss();
			}
		});
	}
	
	/**
	 * Opens a mail chooser prefilled with a subject and a block of device, app and account details
	 * for user feedback.
	 */
	private void doButtonSuggestion() {
		String version = "NaN";
		// Reads the question-set version for the current short language code and the user fields
		// in one DB call.
		Bundle values = App.DB().getValues(new String[]{"db_field_online_version_" + PreferencesManager.getLanguageShort(), "db_field_user_id", "db_field_username"}); 
		String subject = App.getLocalizedString(R.string.app_name) + " - " + App.getLocalizedString(R.string.feedback);
		String versionCode;
		
		try {
			// versionCode and versionName each fall back to "NaN" if the package lookup fails.
			versionCode = "" + getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionCode;
		} catch (Exception e) {
			versionCode = "NaN";
			e.printStackTrace();
		}

		try {
			version = "" + getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Empty user id and username become "-", while an empty database version falls back to
		// DB.getDefaultOnlineVersion for the current language.
		String userId = values.getString("db_field_user_id", "-");
		if(Utils.isEmptyDB(userId))
			userId = "-";
		String facebookUser = values.getString("db_field_username", "-");
		if(Utils.isEmptyDB(facebookUser))
			facebookUser = "-";
		String databaseVersion = values.getString("db_field_online_version_" + PreferencesManager.getLanguageShort(), "-");
		if(Utils.isEmptyDB(databaseVersion))
			databaseVersion = DB.getDefaultOnlineVersion(PreferencesManager.getLanguageShort());

		// Leading blank lines leave room above the diagnostic block for the user's own text.
		String message = "\n\n\n\n\n\n\n\n\nApp Name: " + App.getLocalizedString(R.string.app_name) + " \n" +
		"Model: " + Build.MANUFACTURER + " (" + Build.MODEL + ") \n" +
		"System Version: " + Build.VERSION.SDK_INT + " \n" +
		"Language: " + Locale.getDefault().getDisplayLanguage() + " \n" +
		"Country: " + this.getResources().getConfiguration().locale.getDisplayCountry() + " \n" + 
		"App Version: " + version + " (" + versionCode + ") \n" +
		"ID: " + userId + " \n" +
		"Name: " + facebookUser + " \n" +
		"Game Language: " + PreferencesManager.getLanguage() + " \n" + 
		"Database Version: " + databaseVersion;

		// ACTION_SEND with the email MIME type and a chooser lets the user pick a mail app;
		// NEW_TASK starts it in its own task.
		Intent i = new Intent(Intent.ACTION_SEND);
		i.putExtra(Intent.EXTRA_EMAIL, new String[]{"info@feedback.example"});
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtra(Intent.EXTRA_TEXT, message);
		i.putExtra(Intent.EXTRA_SUBJECT, subject);
		i.setType("vnd.android.cursor.dir/email");

		i.putExtra("turn_music_off_please", true);
		startActivity(Intent.createChooser(i, null));
	}
	
	/**
	 * Returns true when it closed a dialog so the caller stops handling back; for each dialog it
	 * checks the held field first, then the fragment manager by tag, which also finds a dialog
	 * with that tag not held in the field, and it closes only one dialog per press, language
	 * before rules.
	 */
	public boolean onBackPressed() {
		if(languageDialogFragment != null && languageDialogFragment.isVisible()) {
			languageDialogFragment.dismiss();
			
			languageDialogFragment = null;

			return true;
		}
		
		Fragment fragment = getFragmentManager().findFragmentByTag(LanguageDialogFragment.getNameTag()); 
		if(fragment != null && fragment.isVisible()) {
			((DialogFragment) fragment).dismiss();
			
			return true;
		}

		if(rulesDialogFragment != null && rulesDialogFragment.isVisible()) {
			rulesDialogFragment.dismiss();

			rulesDialogFragment = null;

			return true;
		}

		fragment = getFragmentManager().findFragmentByTag(RulesDialogFragment.getNameTag());
		if(fragment != null && fragment.isVisible()) {
			((DialogFragment) fragment).dismiss();

			return true;
		}

		return false;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		super.onSharedPreferenceChanged(sharedPreferences, key);

		// Only the login-state key redraws this fragment and the host activity; the base call has
		// already handled language changes and forwarded the key to the activity.
		if(key.equals("FB_EVENT_SESSION_STATE_CHANGED"))
		{
				try {

					refreshView();
					
					if(getActivity() instanceof SuperActivity)
						((SuperActivity) getActivity()).refreshView();
					
				} catch (Exception e) {
					e.printStackTrace();
				}

		}
	}

	// Consumes all touches so they don't reach the views underneath
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return true;
	}

	/**
	 * Passed to setScreenType to choose which rows are shown.
	 */
	public enum ScreenType {
		Normal,
		Profile,
		Game
	}

	/**
	 * Tag the host can use to find this fragment in the FragmentManager.
	 */
	public static String getNameTag() {
		return "settings_fragment";
	}
}
