/*
 * Used in this order: construct, call setAchievement, optionally call setDelegate, then show. The
 * constructor sets up the window and loads both animations. onCreate fills the views from the
 * stored achievement, and onStart logs the screen, plays the unlock sound and runs the in
 * animation on each show. Every way of closing (a tap on the content, Back or a touch outside)
 * goes through the overridden cancel, so the out animation plays first. Its end listener then
 * tells the delegate and really cancels.
 */
package com.synotor.moneyquiz.fragments.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.ImageView;
import android.widget.TextView;

import com.synotor.moneyquiz.R;
import com.synotor.moneyquiz.classes.App;
import com.synotor.moneyquiz.objects.Achievement;
import com.synotor.moneyquiz.utils.MediaUtils;
import com.synotor.moneyquiz.utils.OptAnimationLoader;
import com.synotor.moneyquiz.utils.Utils;
import com.synotor.wmanalytics.WMAnalyticsManager;

/**
 * Shows one achievement in the achievement popup layout: a fresh unlock, or one picked on the
 * profile. Opening and closing are animated, as in LevelUpDialog.
 */
public class AchievementDialog extends Dialog implements View.OnClickListener {

	View _rootView;
	AchievementDialogDelegate _delegate;
	private AnimationSet mModalInAnim;
	private AnimationSet mModalOutAnim;
	Achievement _achievement;
	boolean _showShare;
	boolean _didUnlock;

	public AchievementDialog(Context context)
	{
		// Window features can only be requested before content is added, so the title is removed
		// here in the constructor, ahead of onCreate's setContentView.
		super(context, R.style.achievementDialogStyle);

		// Hides the title of the dialog
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		// Hides the status bar
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// The dialog can be canceled, also by touching outside of its bounds
		setCancelable(true);

		// Back and outside touches both end in cancel(), which this class overrides, so they
		// animate out just like a tap does.
		setCanceledOnTouchOutside(true);

		// Loaded here so cancel has the out animation ready at any time after construction.
		initAnimations(context);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.fragment_popup_achievement);

		_rootView = getWindow().getDecorView().findViewById(android.R.id.content);

		// A tap anywhere on the content falls to the else branch of onClick and closes the dialog.
		_rootView.setOnClickListener(this);

		// The achievement is read once here, so setAchievement must be called before the dialog is
		// first shown.
		((TextView)_rootView.findViewById(R.id.achievementPopupTitleTextView)).setText(_didUnlock ? App.getLocalizedString(R.string.achievementUnlocked) : _achievement.getCategory());
		((TextView)_rootView.findViewById(R.id.achievementNamePopupTextView)).setText(_achievement.getName());
		((TextView)_rootView.findViewById(R.id.achievementDescriptionPopupTextView)).setText(_achievement.getDescription());

		ImageView pictureImageView = (ImageView)_rootView.findViewById(R.id.achievementPictureImageView);
		// While the app is low on memory, a placeholder drawable is shown instead of the achievement
		// image.
		pictureImageView.setImageResource(App.isRunningLowOnMemory ? R.drawable.img_crash : _achievement.getImage());
		// A locked achievement is shown in gray.
		if (Utils.isEmptyDB(_achievement.Timestamp))
		{
			ColorMatrix matrix = new ColorMatrix();
			// Saturation 0 removes all color, leaving the image in shades of gray.
			matrix.setSaturation(0);
			pictureImageView.setColorFilter(new ColorMatrixColorFilter(matrix));
		}

		// The layout's level number slot is not used for achievements.
		_rootView.findViewById(R.id.levelNumberTextView).setVisibility(View.GONE);
		// INVISIBLE keeps the share button's space, so the layout does not shift.
		View shareButton = _rootView.findViewById(R.id.shareAchievementImageButton);
		shareButton.setVisibility(_showShare ? View.VISIBLE : View.INVISIBLE);
		shareButton.setOnClickListener(this);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// Before onCreate the view is missing, and then no analytics, sound or animation run.
		if (_rootView != null)
		{
			WMAnalyticsManager.Companion.logScreen(this.getClass().getSimpleName());

			if (_didUnlock)
				MediaUtils.playAchievement();

			// Runs on each start, so a dialog that is shown again animates in again.
			_rootView.startAnimation(mModalInAnim);
		}
	}

	/**
	 * Cancelling only starts the exit animation, and the dialog closes when it ends. Before
	 * onCreate this does nothing.
	 */
	@Override
	public void cancel()
	{
		if (_rootView != null)
			_rootView.startAnimation(mModalOutAnim);
	}

	@Override
	public void onClick(View view)
	{
		if (view.getId() == R.id.shareAchievementImageButton)
			doButtonShare();
		else
			cancel();
	}

	/**
	 * Shares the achievement as text through the apps that take it.
	 */
	private void doButtonShare()
	{
		MediaUtils.playClick();

		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, App.getLocalizedString(R.string.shareAchievement, _achievement.getName(), App.getLocalizedString(R.string.app_name)));
		// A chooser is built each time, so the user picks the receiving app on every share; it is
		// started from the dialog's context.
		Intent chooser = Intent.createChooser(shareIntent, App.getLocalizedString(R.string.share));
		getContext().startActivity(chooser);
	}

	private void initAnimations(Context context)
	{

		// The casts assume each animation resource has a set at its root. Both sets are reused for
		// every show and close.
		mModalInAnim = (AnimationSet) OptAnimationLoader.loadAnimation(context, R.anim.achievement_modal_in);

		mModalOutAnim = (AnimationSet) OptAnimationLoader.loadAnimation(context, R.anim.achievement_modal_out);

		mModalOutAnim.setAnimationListener(new Animation.AnimationListener()
		{

			@Override
			public void onAnimationStart(Animation animation)
			{
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{
			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				if (_rootView != null)
				{
					// The delegate is told once and cleared before the real cancel.
					_rootView.post(new Runnable()
					{
						@Override
						public void run()
						{
							if (_delegate != null)
							{
								_delegate.onAchievementDialogClose(getContext());

								_delegate = null;
							}

							// Calling the parent cancel skips this override, which would otherwise
							// start the exit animation again.
							AchievementDialog.super.cancel();
						}
					});
				}
			}
		});
	}

	public void setDelegate(AchievementDialogDelegate delegate)
	{
		this._delegate = delegate;
	}

	/**
	 * Only stores the values. onCreate reads them when the dialog is first shown, so later calls
	 * do not change a dialog that has already been created.
	 */
	public void setAchievement(Achievement achievement, boolean showShare, boolean didUnlock)
	{
		this._achievement = achievement;
		this._showShare = showShare;
		this._didUnlock = didUnlock;
	}

	//region Delegate Interface
	public interface AchievementDialogDelegate
	{
		public void onAchievementDialogClose(Context context);
	}
	//endregion
}
