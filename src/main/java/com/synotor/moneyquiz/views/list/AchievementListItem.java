/*
 * Displays one achievement as an image in a list row. initViews must run after the layout is
 * inflated, so the image view is found before use. setAchievement then binds an Achievement: it
 * picks the picture, then applies or clears a grayscale filter. getAchievement returns the bound
 * object.
 */
package com.synotor.moneyquiz.views.list;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.synotor.moneyquiz.R;
import com.synotor.moneyquiz.classes.App;
import com.synotor.moneyquiz.interfaces.ListItem;
import com.synotor.moneyquiz.objects.Achievement;
import com.synotor.moneyquiz.utils.Utils;

public class AchievementListItem extends LinearLayout implements ListItem {

  Achievement _achievement;

  ImageView _achievementImageView;

  public AchievementListItem(Context context) {
    this(context, null);
  }

  public AchievementListItem(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public AchievementListItem(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @SuppressLint("NewApi")
  public AchievementListItem(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
    super(context, attrs, defStyle, defStyleRes);
  }

  @Override
  public void initViews() {
    _achievementImageView = (ImageView) findViewById(R.id.userPictureImageView);
  }

  public void setAchievement(Achievement achievement) {
    this._achievement = achievement;

    // Under low memory, the shared img_crash drawable is shown instead of the achievement's own
    // image resource.
    if (App.isRunningLowOnMemory) {
      _achievementImageView.setImageResource(R.drawable.img_crash);
    } else {
      _achievementImageView.setImageResource(_achievement.getImage());
    }

    // An empty Timestamp, as judged by Utils.isEmptyDB, shows the image in grayscale by setting
    // saturation to 0. Any other value clears the filter, which matters when a row is rebound and
    // still carries the previous achievement's filter.
    if (Utils.isEmptyDB(_achievement.Timestamp)) {
      ColorMatrix matrix = new ColorMatrix();
      matrix.setSaturation(0);

      ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
      _achievementImageView.setColorFilter(filter);
    } else {
      _achievementImageView.setColorFilter(null);
    }
  }

  public Achievement getAchievement() {
    return _achievement;
  }
}
