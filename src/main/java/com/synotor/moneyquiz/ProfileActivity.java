/*
 * Shows a quiz player's profile: name, score, podium counts, a stats grid, an achievements grid, a
 * level progress bar, and the profile and cover pictures. refreshView runs from onResume and again
 * after achievement pop-ups close. It either reads the local user's fields from the app database
 * (when the static isSelf is true) or uses the static currentUser, and realRefreshView then fills
 * the views. For the local user, a level higher than the stored one is saved and passed to the
 * achievements check. Because currentUser and isSelf are static, they must be set before the
 * activity resumes.
 */
package com.synotor.moneyquiz;

import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.synotor.moneyquiz.adapter.AchievementsGridAdapter;
import com.synotor.moneyquiz.adapter.StatsGridAdapter;
import com.synotor.moneyquiz.classes.App;
import com.synotor.moneyquiz.classes.SuperActivity;
import com.synotor.moneyquiz.objects.Achievement;
import com.synotor.moneyquiz.objects.User;
import com.synotor.moneyquiz.utils.AchievementsManager;
import com.synotor.moneyquiz.utils.FacebookManager;
import com.synotor.moneyquiz.utils.MediaUtils;
import com.synotor.moneyquiz.utils.PreferencesManager;
import com.synotor.moneyquiz.utils.Utils;

public class ProfileActivity extends SuperActivity implements FacebookManager.FacebookCoverImageDelegate, AchievementsGridAdapter.OnAchievementSelected, AchievementsManager.AchievementManagerDelegate {

	public static User currentUser;
	public static boolean isSelf = true;

	GridView _userStatisticsGridView;
	GridView _userAchievementsGridView;

	/**
	 * -1 means not yet measured; the first refreshView measures an inflated achievement item once
	 * and reuses its width as the achievements grid column width.
	 */
	private static int ACHIEVEMENT_VIEW_SIZE = -1;

	/**
	 * Fraction of the progress bar's width taken by the current-level label, used to inset the
	 * bar's fill at both ends.
	 */
	float baseProgressBarProgress = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_profile);

		_userStatisticsGridView = (GridView)findViewById(R.id.userStatisticsGridView);
		_userAchievementsGridView = (GridView)findViewById(R.id.userAchievementsGridView);

		TextView levelTextView = (TextView)findViewById(R.id.userCurrentLevelTextView);
		int levelViewSize = levelTextView.getLayoutParams().width;
		ProgressBar currentProgressBar = (ProgressBar)findViewById(R.id.currentLevelProgressBar);
		int progressSize = currentProgressBar.getLayoutParams().width;

		// Uses layout widths, for example a 40px label and a 200px bar give 0.2.
		baseProgressBarProgress = (float)levelViewSize / (float)progressSize;

		setListeners();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		refreshView();
	}

	@Override
	public void onClick(View view)
	{
		if (view == null)
			return;

		super.onClick(view);
		// Handle clicks/touches.
		int id = view.getId();
		switch (id)
		{
		case R.id.backImageButton:
			doButtonBack();
			break;
		// This container only has a listener while the user is not logged in, so tapping it starts
		// Facebook login.
		case R.id.profileDataContainerLinearLayout:
			doButtonLogin();
			break;
		}
	}

	private void setListeners()
	{
		findViewById(R.id.backImageButton).setOnClickListener(this);
	}

	@Override
	public void refreshView()
	{
		if (ACHIEVEMENT_VIEW_SIZE == -1)
			ACHIEVEMENT_VIEW_SIZE = Utils.measureView(this, View.inflate(this, R.layout.item_achievement, null)).x;

		((TextView)findViewById(R.id.weeklyLeaderboardTextView)).setText(App.getLocalizedString(R.string.podium));
		((TextView)findViewById(R.id.performanceTitleTextView)).setText(App.getLocalizedString(R.string.performance));
		((TextView)findViewById(R.id.achievementsTitleTextView)).setText(App.getLocalizedString(R.string.achievements));

		if (isSelf)
		{
			String[] columns = { "db_field_user_id", "db_field_facebook_id", "db_field_username", "db_field_score", "db_field_user_cover_photo", "db_field_achievements", "db_field_user_country" };
			Bundle bundle = App.DB().getValues(columns);

			String userId = bundle.getString("db_field_user_id");
			// The local user counts as logged in when the stored user id is not empty according to
			// Utils.isEmptyDB.
			boolean userIsLoggedIn = (!Utils.isEmptyDB(userId));

			// Passing null removes the login listener once a user id exists.
			findViewById(R.id.profileDataContainerLinearLayout).setOnClickListener(userIsLoggedIn ? null : this);

			User user = new User();
			// Without a login, the Facebook id is "0" and the name reads like "You (Login)";
			// realRefreshView then shows a Facebook icon instead of a picture.
			user.FacebookId = (userIsLoggedIn) ? bundle.getString("db_field_facebook_id") : "0";
			user.Name = (userIsLoggedIn) ? bundle.getString("db_field_username") : (App.getLocalizedString(R.string.you) + " (" + App.getLocalizedString(R.string.login) + ")");
			String score = bundle.getString("db_field_score");
			// An empty stored score is replaced by "0" before it is normalized and parsed.
			user.Score = Long.parseLong(Utils.normalizeScoreString(!Utils.isEmptyDB(score) ? score : "0"));
			user.Country = bundle.getString("db_field_user_country");

			user.getStats().loadUserStats();
			user.buildAchievements(bundle.getString("db_field_achievements"));

			realRefreshView(user, userIsLoggedIn, bundle.getString("db_field_user_cover_photo"));
		}
		else
			realRefreshView(currentUser, true, null);
	}

	/**
	 * Fills every profile view from user; userIsLoggedIn picks the picture source, and
	 * coverPhotoURL may be null or empty.
	 */
	private void realRefreshView(User user, boolean userIsLoggedIn, String coverPhotoURL)
	{
		((TextView)findViewById(R.id.userNameTextView)).setText(user.Name);
		((TextView)findViewById(R.id.userMoneyTextView)).setText(Utils.normalizeScoreForDisplay(user.Score + ""));

		((TextView)findViewById(R.id.firstPlaceValueTextView)).setText("" + user.getStats().PodiumFirstPlace);
		((TextView)findViewById(R.id.secondPlaceValueTextView)).setText("" + user.getStats().PodiumSecondPlace);
		((TextView)findViewById(R.id.thirdPlaceValueTextView)).setText("" + user.getStats().PodiumThirdPlace);

		// User picture.
		ImageView imageView = (ImageView)findViewById(R.id.userPictureImageView);

		if (userIsLoggedIn)
		{
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.cacheOnDisk(true)
					.cacheInMemory(true)
					.build();

			int height = getResources().getDimensionPixelSize(R.dimen.imageHeightMedium);

			// Builds the Graph picture URL for the user's Facebook id, then swaps the type query
			// for explicit dimensions, so a 120px medium height gives "?width=120&height=120".
			String url = "https://graph.facebook.com/&#NUM#&/picture?type=large".replace("&#NUM#&", "" + user.FacebookId);
			url = url.replace("?type=large", "?width=" + height + "&height=" + height);
			ImageLoader.getInstance().displayImage(url, imageView, options);
		}
		else
			imageView.setImageResource(R.drawable.icn_facebook_white);

		((ImageView)findViewById(R.id.userCountryFlagImageView)).setImageResource(PreferencesManager.getLanguageWorldFlag(user.Country));

		_userAchievementsGridView.setColumnWidth(ACHIEVEMENT_VIEW_SIZE);

		final int numberOfStatsPerLine = 3;

		// The integer resource is divided by 100 twice, so 2500 becomes a column width of 0.25 of
		// the screen width; a value of zero or less keeps the grid's layout-defined column
		// settings.
		int statItemSize = getResources().getInteger(R.integer.limitStatsItemSize);
		boolean newLevel = false;

		if ((double)statItemSize / 100.0 > 0)
		{
			double sizeF = (double)statItemSize / 100.0;
			Point size = new Point();
			this.getWindowManager().getDefaultDisplay().getSize(size);

			final double finalLimitSize = (double)size.x * (sizeF / 100.0);

			// Calculate grid view margins.
			_userStatisticsGridView.setStretchMode(GridView.NO_STRETCH);
			_userStatisticsGridView.setColumnWidth((int)finalLimitSize);
			_userStatisticsGridView.setGravity(Gravity.CENTER);

			// Posted so it runs after layout, when getWidth returns the real grid width.
			_userStatisticsGridView.post(new Runnable() {
				@Override
				public void run() {

					// Two spacings separate three columns; for example 1080 width, no padding,
					// 270px columns and 10px spacing leave 1080 - 810 - 20 = 250px, so 125px is
					// added to each side.
					int spacePixels = _userStatisticsGridView.getWidth() - (_userStatisticsGridView.getPaddingLeft() + _userStatisticsGridView.getPaddingRight()) - ((int)finalLimitSize * numberOfStatsPerLine) - (_userStatisticsGridView.getHorizontalSpacing() * 2);
					int margins = spacePixels / 2; // Should have the same in each side.

					_userStatisticsGridView.setPadding(_userStatisticsGridView.getPaddingLeft() + margins, _userStatisticsGridView.getPaddingTop(), _userStatisticsGridView.getPaddingRight() + margins, _userStatisticsGridView.getPaddingBottom());
				}
			});
		}

		StatsGridAdapter statsAdapter = new StatsGridAdapter(this, user.getStats().getStatsArray());
		_userStatisticsGridView.setAdapter(statsAdapter);

		AchievementsGridAdapter adapter = new AchievementsGridAdapter(this, user.Achievements);
		_userAchievementsGridView.setAdapter(adapter);

		User.LevelProgressContainer levelProgress = user.getLevel();
		((TextView)findViewById(R.id.userCurrentLevelTextView)).setText(levelProgress.currentLevel + "");
		((TextView)findViewById(R.id.userNextLevelTextView)).setText(levelProgress.nextLevel + "");

		ProgressBar progressBar = (ProgressBar)findViewById(R.id.currentLevelProgressBar);

		int maxProgress = 100;
		progressBar.setMax(maxProgress);

		long currentFinalScore = levelProgress.currentScore;
		long currentInitialScore = levelProgress.previousLevelScore;

		long totalAmount = levelProgress.nextLevelScore - currentInitialScore;
		long userAmount = currentFinalScore - currentInitialScore;

		// Fraction of the way from the previous level's score to the next, for example 1500
		// between 1000 and 2000 gives 0.5.
		float P = (float)userAmount / (float)totalAmount;
		Log.e("Progress", "CurrentScore: " + currentFinalScore);
		Log.e("Progress", "NextScore: " + levelProgress.nextLevelScore);
		Log.e("Progress", "P: " + P);

		// Maps P into the range from base to 1 - base, so with base 0.2 a P of 0 fills 20, 0.5
		// fills 50 and 1 fills 80 out of 100.
		float actualP = P * (1 - (2 * baseProgressBarProgress)) + baseProgressBarProgress;

		progressBar.setProgress((int)(actualP * maxProgress));

		loadCoverImage(coverPhotoURL);

		if (isSelf)
		{
			int levelToSet = -1;

			// Only a level above the stored one is saved and flagged as new; otherwise levelToSet
			// stays -1.
			if (levelProgress.currentLevel > PreferencesManager.getCurrentLevel())
			{
				levelToSet = levelProgress.currentLevel;
				PreferencesManager.setCurrentLevel(levelToSet);
				newLevel = true;
			}
			// The delegate receives onAchievementManagerAllPopUpsClosed, which refreshes this
			// view.
			AchievementsManager.setDelegate(this);
			AchievementsManager.checkAchievements(this, newLevel, levelToSet);
		}
	}

	/**
	 * An empty URL clears the cover; for another user it then asks FacebookManager for the cover,
	 * whose answer returns through onCoverImageLoaded. Because refreshView passes null for other
	 * users, their cover is always requested from Facebook, while the local user's cover comes
	 * from the stored URL.
	 */
	private void loadCoverImage(String coverPhotoURL)
	{
		ImageView coverImageView = (ImageView)findViewById(R.id.userCoverPictureImageView);

		if (Utils.isEmptyDB(coverPhotoURL))
		{
			coverImageView.setImageBitmap(null);

			if (!isSelf)
				FacebookManager.getUserCoverImage(currentUser.FacebookId, this);
		}
		else
		{
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.cacheOnDisk(true)
					.cacheInMemory(true)
					.build();
			ImageLoader.getInstance().displayImage(coverPhotoURL, coverImageView, options);
		}
	}

	private void doButtonBack()
	{
		MediaUtils.playClick();
		finish();
	}

	private void doButtonLogin()
	{
		MediaUtils.playClick();
		doFacebookLogin();
	}

	@Override
	public void onCoverImageLoaded(String coverImageUrl)
	{
		// Only a non-empty URL is passed back, so an empty answer does not trigger another
		// request.
		if (!Utils.isEmpty(coverImageUrl))
			loadCoverImage(coverImageUrl);
	}

	@Override
	public void onAchievementSelected(Achievement achievement)
	{
		// isSelf is passed with the achievement so the manager knows whose profile it comes from.
		AchievementsManager.setAchievementToShow(achievement, isSelf);
		AchievementsManager.showAchievements(this);
	}

	@Override
	public void onAchievementManagerAllPopUpsClosed()
	{
		// Reloads all profile data after the pop-ups close, so any level or achievement changes
		// they made are shown.
		refreshView();
	}
}
