/*
 * Shows one podium entry as a list row: a week label and three player slots, and it reports taps
 * on a slot. initViews must run after inflation. It finds the child views, wires the touch and
 * click listeners and groups each slot's views into a ViewHolder, in first, second, third order.
 * setPodium then walks those holders by index and fills each one from the podium user at the same
 * index, loading the picture asynchronously. A tap maps the slot's container id back to that index
 * and passes the user to the delegate, if one is set.
 */
package com.synotor.moneyquiz.views.list;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.synotor.moneyquiz.R;
import com.synotor.moneyquiz.adapter.PodiumListAdapter;
import com.synotor.moneyquiz.interfaces.ListItem;
import com.synotor.moneyquiz.objects.Podium;
import com.synotor.moneyquiz.objects.User;
import com.synotor.moneyquiz.utils.PreferencesManager;
import com.synotor.moneyquiz.utils.Utils;
import com.synotor.moneyquiz.views.extended.LetterImageView;

import java.util.ArrayList;
import java.util.Locale;

public class PodiumListItem extends LinearLayout implements ListItem, View.OnClickListener, View.OnTouchListener {
  /**
   * Pixel size requested for remote pictures. It is static, so every instance shares it, and each
   * construction overwrites it from the same dimension resource.
   */
  private static int IMAGEVIEW_SIZE;

  /**
   * Groups one slot's container, picture, name, score and flag views so setPodium can fill all
   * three slots in one loop.
   */
  private class ViewHolder {
    public LinearLayout containerLinearLayout;

    public LetterImageView pictureImageView;
    public TextView nameTextView;
    public TextView scoreTextView;
    public ImageView countryImageView;
  }

  Podium _podium;

  TextView _weekTextView;
  LinearLayout _firstPlayerContainer;
  LetterImageView _firstPlayerUserPictureImageView;
  ImageView _firstPlayerCountryImageView;
  TextView _firstPlayerUserNameTextView;
  TextView _firstPlayerTotalMoneyTextView;
  LinearLayout _secondPlayerContainer;
  LetterImageView _secondPlayerUserPictureImageView;
  ImageView _secondPlayerCountryImageView;
  TextView _secondPlayerUserNameTextView;
  TextView _secondPlayerTotalMoneyTextView;
  LinearLayout _thirdPlayerContainer;
  LetterImageView _thirdPlayerUserPictureImageView;
  ImageView _thirdPlayerCountryImageView;
  TextView _thirdPlayerUserNameTextView;
  TextView _thirdPlayerTotalMoneyTextView;

  /**
   * Holds the slots in podium order, with index 0 as first place, matching both the positions used
   * by doSelectedUser and the index passed to Podium.getUser.
   */
  ArrayList<ViewHolder> _viewHolders = new ArrayList<>();

  /**
   * Receives the selected user. It may stay null, and then taps give only the press feedback.
   */
  PodiumListAdapter.OnPodiumSelected _delegate;

  public PodiumListItem(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initVars();
  }

  @SuppressLint("NewApi")
  public PodiumListItem(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
    super(context, attrs, defStyle, defStyleRes);
    initVars();
  }

  public PodiumListItem(Context context) {
    this(context, null);
    initVars();
  }

  public PodiumListItem(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
    initVars();
  }

  private void initVars() {
    IMAGEVIEW_SIZE = getContext().getResources().getDimensionPixelSize(R.dimen.imageHeightSmallmedium);
  }

  public void initViews() {
    _weekTextView = (TextView) findViewById(R.id.weekTextView);

    _firstPlayerContainer = (LinearLayout) findViewById(R.id.firstPlayerContainer);
    _firstPlayerUserPictureImageView = (LetterImageView) findViewById(R.id.firstPlayerUserPictureImageView);
    _firstPlayerCountryImageView = (ImageView) findViewById(R.id.userCountryImageView);
    _firstPlayerUserNameTextView = (TextView) findViewById(R.id.firstPlayerUserNameTextView);
    _firstPlayerTotalMoneyTextView = (TextView) findViewById(R.id.firstPlayerTotalMoneyTextView);

    _secondPlayerContainer = (LinearLayout) findViewById(R.id.secondPlayerContainer);
    _secondPlayerUserPictureImageView = (LetterImageView) findViewById(R.id.secondPlayerUserPictureImageView);
    _secondPlayerCountryImageView = (ImageView) findViewById(R.id.secondPlayerCountryImageView);
    _secondPlayerUserNameTextView = (TextView) findViewById(R.id.secondPlayerUserNameTextView);
    _secondPlayerTotalMoneyTextView = (TextView) findViewById(R.id.secondPlayerTotalMoneyTextView);

    _thirdPlayerContainer = (LinearLayout) findViewById(R.id.thirdPlayerContainer);
    _thirdPlayerUserPictureImageView = (LetterImageView) findViewById(R.id.thirdPlayerUserPictureImageView);
    _thirdPlayerCountryImageView = (ImageView) findViewById(R.id.thirdPlayerCountryImageView);
    _thirdPlayerUserNameTextView = (TextView) findViewById(R.id.thirdPlayerUserNameTextView);
    _thirdPlayerTotalMoneyTextView = (TextView) findViewById(R.id.thirdPlayerTotalMoneyTextView);

    // The same instance handles touch and click for all three slot containers.
    _firstPlayerContainer.setOnTouchListener(this);
    _secondPlayerContainer.setOnTouchListener(this);
    _thirdPlayerContainer.setOnTouchListener(this);

    // Pictures start cleared and square, with oval drawing off, until setPodium loads them.
    _firstPlayerUserPictureImageView.setImageDrawable(null);
    _firstPlayerUserPictureImageView.setOval(false);

    _secondPlayerUserPictureImageView.setImageDrawable(null);
    _secondPlayerUserPictureImageView.setOval(false);

    _thirdPlayerUserPictureImageView.setImageDrawable(null);
    _thirdPlayerUserPictureImageView.setOval(false);

    _firstPlayerContainer.setOnClickListener(this);
    _secondPlayerContainer.setOnClickListener(this);
    _thirdPlayerContainer.setOnClickListener(this);

    ViewHolder player1ViewHolder = new ViewHolder();
    player1ViewHolder.containerLinearLayout = _firstPlayerContainer;
    player1ViewHolder.pictureImageView = _firstPlayerUserPictureImageView;
    player1ViewHolder.countryImageView = _firstPlayerCountryImageView;
    player1ViewHolder.nameTextView = _firstPlayerUserNameTextView;
    player1ViewHolder.scoreTextView = _firstPlayerTotalMoneyTextView;
    _viewHolders.add(player1ViewHolder);

    ViewHolder player2ViewHolder = new ViewHolder();
    player2ViewHolder.containerLinearLayout = _secondPlayerContainer;
    player2ViewHolder.pictureImageView = _secondPlayerUserPictureImageView;
    player2ViewHolder.countryImageView = _secondPlayerCountryImageView;
    player2ViewHolder.nameTextView = _secondPlayerUserNameTextView;
    player2ViewHolder.scoreTextView = _secondPlayerTotalMoneyTextView;
    _viewHolders.add(player2ViewHolder);

    ViewHolder player3ViewHolder = new ViewHolder();
    player3ViewHolder.containerLinearLayout = _thirdPlayerContainer;
    player3ViewHolder.pictureImageView = _thirdPlayerUserPictureImageView;
    player3ViewHolder.countryImageView = _thirdPlayerCountryImageView;
    player3ViewHolder.nameTextView = _thirdPlayerUserNameTextView;
    player3ViewHolder.scoreTextView = _thirdPlayerTotalMoneyTextView;
    _viewHolders.add(player3ViewHolder);
  }

  public void setDelegate(PodiumListAdapter.OnPodiumSelected delegate) {
    this._delegate = delegate;
  }

  public void setPodium(Podium podium) {
    this._podium = podium;

    _weekTextView.setText(_podium.getWeek());

    // Loaded pictures are cached in memory and on disk. An empty URI or a failed load shows the
    // default player drawable instead.
    DisplayImageOptions options = new DisplayImageOptions.Builder()
        .cacheInMemory(true)
        .cacheOnDisk(true)
        .showImageForEmptyUri(R.drawable.img_player_default)
        .showImageOnFail(R.drawable.img_player_default)
        .build();

    for (int i = 0; i < _viewHolders.size(); i++) {
      ViewHolder viewHolder = _viewHolders.get(i);

      // The podium must supply a user for each of the three indices, since the name, id, country
      // and score are read without a null check.
      User user = _podium.getUser(i);

      // Obtain the user picture
      viewHolder.pictureImageView.setImageBitmap(null);

      // The letter is the first character of the first word plus the first character of the last
      // word. For example, "Ana Maria Lopez" gives "AL", while a single word gives one letter and
      // an empty name none.
      String[] nameParts = user.Name.trim().split(" ");
      String letter = nameParts[0].isEmpty() ? "" : nameParts[0].charAt(0) + "";
      // Runs of spaces between words leave empty pieces only in the middle, since trim removes the
      // outer ones, so the last piece is still the final word.
      if (nameParts.length > 1) {
        letter += nameParts[nameParts.length - 1].charAt(0);
      }
      letter = letter.toUpperCase(Locale.ENGLISH);
      viewHolder.pictureImageView.setLetter(letter);

      // The picture URL is built from the user's FacebookId, then its size parameter is swapped
      // for an explicit width and height in pixels. With IMAGEVIEW_SIZE at 120, "?type=large"
      // becomes "?width=120&height=120".
      String imageUrl = "https://graph.facebook.com/&#NUM#&/picture?type=large".replace("&#NUM#&", user.FacebookId + "");
      imageUrl = imageUrl.replace("?type=large", "?width=" + IMAGEVIEW_SIZE + "&height=" + IMAGEVIEW_SIZE);
      ImageLoader.getInstance().displayImage(imageUrl, viewHolder.pictureImageView, options);

      viewHolder.countryImageView.setImageResource(PreferencesManager.getLanguageWorldFlag(user.Country));
      viewHolder.nameTextView.setText(user.Name);
      // The score reaches the formatter as its decimal string.
      viewHolder.scoreTextView.setText(Utils.normalizeScoreForDisplay("" + user.PodiumScore));
    }
  }

  @Override
  public void onClick(View v) {
    if (v == null) return;

    // Container ids map to slot indices 0, 1 and 2, and views with any other id are ignored.
    switch (v.getId()) {
      case R.id.firstPlayerContainer:
        doSelectedUser(0);
        break;
      case R.id.secondPlayerContainer:
        doSelectedUser(1);
        break;
      case R.id.thirdPlayerContainer:
        doSelectedUser(2);
        break;
    }
  }

  @Override
  public boolean onTouch(View v, MotionEvent event) {
    // A press dims the slot to 30% opacity and moving keeps it dimmed. Any other action, such as
    // lift or cancel, restores full opacity.
    if (event.getAction() == MotionEvent.ACTION_DOWN) {
      v.setAlpha(0.3f);
    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
      // No action
    } else {
      v.setAlpha(1.0f);
    }

    // Returning false leaves the event unconsumed, so the click listener still fires after the
    // touch feedback.
    return false;
  }

  private void doSelectedUser(int position) {
    // Without a delegate the tap does nothing. Otherwise the user at the slot's index in the
    // current podium is passed on, so setPodium must have run first.
    if (_delegate != null) _delegate.onUserSelected(_podium.getUser(position));
  }
}
