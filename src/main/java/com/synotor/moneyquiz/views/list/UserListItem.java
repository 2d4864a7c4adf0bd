/*
 * Shows one ranking row for a user: position, name, the score for the chosen ranking type, a
 * country flag and a picture. initViews must run after inflation. It finds the child views and
 * registers the row as a listener on the default shared preferences. setUser stores the user and
 * ranking type, fills the texts through setUserDetails, then sets the flag, letter, picture and
 * background. When the language preference changes, setUserDetails runs again on the stored user
 * so the localized label is refreshed.
 */
package com.synotor.moneyquiz.views.list;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.synotor.moneyquiz.R;
import com.synotor.moneyquiz.RankingActivity;
import com.synotor.moneyquiz.classes.App;
import com.synotor.moneyquiz.interfaces.ListItem;
import com.synotor.moneyquiz.objects.User;
import com.synotor.moneyquiz.utils.PreferencesManager;
import com.synotor.moneyquiz.utils.Utils;
import com.synotor.moneyquiz.views.extended.LetterImageView;

import java.util.Locale;

public class UserListItem extends LinearLayout implements ListItem, SharedPreferences.OnSharedPreferenceChangeListener {
  /**
   * Pixel size requested for remote pictures. It is static, so each construction overwrites it for
   * all instances from the same dimension resource.
   */
  private static int IMAGEVIEW_SIZE;

  public TextView positionTextView;
  public LetterImageView userPictureImageView;
  public TextView userNameTextView;
  public TextView totalMoneyTextView;
  public ImageView userCountryImageView;

  public User user;

  /**
   * Chooses which score setUserDetails shows. It is kept so that a later language change redraws
   * the same score.
   */
  public RankingActivity.RankingType rankingType;

  public UserListItem(Context context) {
    this(context, null);
  }

  public UserListItem(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public UserListItem(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    initVars();
  }

  @SuppressLint("NewApi")
  public UserListItem(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
    super(context, attrs, defStyle, defStyleRes);

    initVars();
  }

  void initVars() {
    IMAGEVIEW_SIZE = getContext().getResources().getDimensionPixelSize(R.dimen.imageHeightXtraSmall);
  }
  
  public void initViews() {
    positionTextView = (TextView) findViewById(R.id.positionTextView);
    userPictureImageView = (LetterImageView) findViewById(R.id.userPictureImageView);
    userNameTextView = (TextView) findViewById(R.id.userNameTextView);
    totalMoneyTextView = (TextView) findViewById(R.id.totalMoneyTextView);
    userCountryImageView = (ImageView) findViewById(R.id.userCountryImageView);

    // We want square image
    userPictureImageView.setImageDrawable(null);
    userPictureImageView.setOval(false);

    // Registering OnSharedPreferenceListener
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
    preferences.registerOnSharedPreferenceChangeListener(this);
  }

  public void setUser(User user, RankingActivity.RankingType rankingType) {
    this.user = user;
    this.rankingType = rankingType;

    setUserDetails();

    // A user with Id 0 gets the ww_WW flag instead of one for their own country.
    String countryCode = user.Id == 0 ? "ww_WW" : user.Country;
    userCountryImageView.setImageResource(PreferencesManager.getLanguageWorldFlag(countryCode));

    // Obtain the user picture
    userPictureImageView.setImageDrawable(null);

    String letter;
    if (user.Id != 0) {
      String[] nameParts = user.Name.trim().split(" ");
      // Initials use the first word's and the last word's first characters; for example, "Ana
      // Lopez" gives "AL". An empty name gives no letter.
      letter = nameParts[0].isEmpty() ? "" : nameParts[0].charAt(0) + "";
      if (nameParts.length > 1) {
        letter += nameParts[nameParts.length - 1].charAt(0);
      }
      letter = letter.toUpperCase(Locale.ENGLISH);
    } else {
      // For Id 0 the letter is the first character of the localized "you" string rather than
      // initials, and it is not upper-cased here.
      letter = App.getLocalizedString(R.string.you).charAt(0) + "";
    }
    userPictureImageView.setLetter(letter);

    // Only users with a non-zero Id load a remote picture sized to IMAGEVIEW_SIZE pixels. It is
    // cached in memory and on disk, and the default player drawable shows on an empty URI or a
    // failed load.
    if (user.Id != 0) {
      String imageUrl = "https://graph.facebook.com/&#NUM#&/picture?type=large".replace("&#NUM#&", user.FacebookId + "");
      imageUrl = imageUrl.replace("?type=large", "?width=" + IMAGEVIEW_SIZE + "&height=" + IMAGEVIEW_SIZE);
      DisplayImageOptions options = new DisplayImageOptions.Builder()
          .cacheInMemory(true)
          .cacheOnDisk(true)
          .showImageForEmptyUri(R.drawable.img_player_default)
          .showImageOnFail(R.drawable.img_player_default)
          .build();
      ImageLoader.getInstance().displayImage(imageUrl, userPictureImageView, options);
    } else {
      // Default user image for the current user
      userPictureImageView.setImageResource(R.drawable.img_player_default);
    }

    // The user's own row is highlighted. Transparent resets a row that was highlighted
    // earlier.
    setBackgroundColor(user.isSelf ? getContext().getResources().getColor(R.color.mainBlue) : Color.TRANSPARENT);
  }

  private void setUserDetails() {
    // The World ranking shows the overall Score, and any other ranking type shows WeeklyScore.
    long score = rankingType == RankingActivity.RankingType.World ? user.Score : user.WeeklyScore;

    // The Id 0 label is read again from localized resources on each call, which is what lets the
    // language refresh update it.
    userNameTextView.setText(user.Id == 0 ? App.getLocalizedString(R.string.you) : user.Name);
    totalMoneyTextView.setText(Utils.normalizeScoreForDisplay("" + score));
    positionTextView.setText(user.Position + "");
  }

  public User getUser() {
    return user;
  }

  // Refresh the localized texts when the language changes
  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, final String key) {
    try {
      // Only the language key triggers a refresh, and other preference changes are ignored.
      if (key.equals("preferences_language")) {
        setUserDetails();
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }
}
