/*
 * Shows a full-screen pop-up announcing the level the player reached, reusing the achievement
 * pop-up layout with the picture, description and share button hidden. Showing it plays an
 * in-animation and a level-up sound. Any cancel, whether from tapping the content, touching
 * outside or pressing back, first plays an out-animation. Only when that animation ends is the
 * delegate notified once and the dialog really cancelled. setLevelNumber must be called before the
 * dialog is first created, since onCreate writes the number into its text view.
 */
package com.synotor.moneyquiz.fragments.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.TextView;

import com.synotor.moneyquiz.R;
import com.synotor.moneyquiz.classes.App;
import com.synotor.moneyquiz.utils.MediaUtils;
import com.synotor.moneyquiz.utils.OptAnimationLoader;
import com.synotor.wmanalytics.WMAnalyticsManager;

public class LevelUpDialog extends Dialog implements View.OnClickListener {

	View _rootView;
	LevelUpDialogDelegate _delegate;
	private AnimationSet mModalInAnim;
	private AnimationSet mModalOutAnim;
	int _levelNumber;
	
	public LevelUpDialog(Context context) 
	{
		super(context, R.style.achievementDialogStyle);
		
		// Hides the title of the dialog
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		// Hides the status bar
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// The dialog can be canceled, also by touching outside of its bounds
		setCancelable(true);

		setCanceledOnTouchOutside(true);
		
		// The animations are loaded here, before onCreate, so they are ready as soon as onStart or
		// cancel finds a root view.
		initAnimations(context);
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.fragment_popup_achievement);
        
        // Keeps the window's content frame as the root, and that frame is what receives clicks and
        // runs both animations.
        _rootView = getWindow().getDecorView().findViewById(android.R.id.content);
        
        _rootView.setOnClickListener(this);
        
        ((TextView)_rootView.findViewById(R.id.achievementPopupTitleTextView)).setText(App.getLocalizedString(R.string.level));
		((TextView)_rootView.findViewById(R.id.achievementNamePopupTextView)).setText(App.getLocalizedString(R.string.youHaveReachedLevel));
		
		_rootView.findViewById(R.id.achievementPictureImageView).setVisibility(View.GONE);
		_rootView.findViewById(R.id.achievementDescriptionPopupTextView).setVisibility(View.GONE);
		// The text is taken from _levelNumber only at creation, so a setLevelNumber call after
		// onCreate does not update what is shown.
		_rootView.findViewById(R.id.levelNumberTextView).setVisibility(View.VISIBLE);
		((TextView)_rootView.findViewById(R.id.levelNumberTextView)).setText(_levelNumber + "");
		_rootView.findViewById(R.id.shareAchievementImageButton).setVisibility(View.INVISIBLE);
    }
	
	@Override
	public void onStart() 
	{
		super.onStart();
		
		// _rootView is set only in onCreate, so this guard skips logging, sound and animation if
		// the content was never created.
		if (_rootView != null)
		{
			WMAnalyticsManager.Companion.logScreen(this.getClass().getSimpleName());

			MediaUtils.playLevelUp();

			_rootView.startAnimation(mModalInAnim);
		}
	}
	
	/**
	 * Replaces the immediate cancel with the out-animation. If onCreate has not run, nothing
	 * happens and the dialog stays open.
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
		cancel();
	}
	
	private void initAnimations(Context context) 
	{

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
					// Posting to the root view runs the close on a later message-loop turn instead
					// of inside the animation callback.
					_rootView.post(new Runnable() 
					{
						@Override
						public void run()
						{
							if (_delegate != null)
							{
								_delegate.onLevelUpDialogClose(getContext());

								// Clearing the delegate means it is notified only once, even if
								// the out-animation ends again.
								_delegate = null;
							}

							// Calls Dialog.cancel directly, bypassing this class's override, which
							// would otherwise start the out-animation again.
							LevelUpDialog.super.cancel();
						}
					});
				}
			}
		});
	}
	
	public void setDelegate(LevelUpDialogDelegate delegate)
	{
		this._delegate = delegate;
	}
	
	public void setLevelNumber(int levelNumber)
	{
		this._levelNumber = levelNumber;
	}

    //region Getters
    public static String getNameTag()
    {
        return "achievement_dialog_fragment";
    }
    //endregion

    //region Delegate Interface
	public interface LevelUpDialogDelegate
	{
		public void onLevelUpDialogClose(Context context);
	}
    //endregion
}
