/*
 * Shows a money amount as formatted text beside an image picked for that amount, and animates the
 * image away when an answer is wrong. setValue and updateValue store the new amount, then
 * realSetValue refreshes the text, plays a sound on increases when sound is on, and passes the
 * image from GameManager to setImage; when an activity has been set, that refresh runs through its
 * runOnUiThread. The text and image fields start null here, and realSetValue skips whichever one
 * is still null. setWrong starts RemoveMoneyAnimation, whose delayed size restore goes through the
 * activity given to setActivity.
 */
package com.synotor.moneyquiz.views.game;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.synotor.moneyquiz.utils.GameManager;
import com.synotor.moneyquiz.utils.MediaUtils;
import com.synotor.moneyquiz.utils.Utils;

public class SuperMoneyView extends LinearLayout{
	/**
	 * Current amount; starts at one million until setValue or updateValue changes it.
	 */
	protected long _value = 1000000;
	/**
	 * Off by default, so realSetValue plays no sound until setSoundActive(true) is called.
	 */
	protected boolean _isSoundActive = false;
	/**
	 * Size that setImage restores when the image view has collapsed to zero; the restore runs only
	 * while both are positive.
	 */
	protected int _imageWidth = 0, _imageHeight = 0;
	protected TextView _moneyValueTextView;
	protected ImageView _moneyPackView;
	/**
	 * When null, setValue refreshes on the calling thread; RemoveMoneyAnimation's delayed restore
	 * also goes through it.
	 */
	private Activity _activity;
	
	public SuperMoneyView(Context context) {
		this(context, null);
	}

	public SuperMoneyView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SuperMoneyView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		initConfig(true);
	}
	
	/**
	 * The four-argument super constructor exists only from API 21, hence the lint suppression.
	 */
	@SuppressLint("NewApi")
	public SuperMoneyView(Context context, AttributeSet attrs, int defStyle,
			int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
		
		initConfig(true);
	}

	public void initConfig(boolean fromConstructor)
	{
		// Children never take focus, so focus stays on this layout.
		setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
	}
	
	public void setActivity(Activity activity)
	{
		_activity = activity;
	}
	
	public View getMoneyValueView() {
		return _moneyValueTextView;
	}

	/**
	 * A null drawable hides the image view and returns before anything else; otherwise the
	 * drawable is shown at full opacity.
	 */
	public void setImage(Drawable image) {
		Log.e("AnswerView", "setImage");
		
		if (image == null)
		{
			Log.e("AnswerView", "setImage -- Drawable Null");
			_moneyPackView.setVisibility(INVISIBLE);
			Log.e("AnswerView", "setImage -- Alpha: " + _moneyPackView.getAlpha());
			Log.e("AnswerView", "setImage -- Size: " + _moneyPackView.getWidth() + " x " + _moneyPackView.getHeight());
			return;
		}
		else
		{
			Log.e("AnswerView", "setImage -- Drawable Not Null");
			_moneyPackView.setVisibility(VISIBLE);
		}
		
		if (_moneyPackView != null)
		{
			Log.e("AnswerView", "setImage -- Real set image");
			
			_moneyPackView.setImageDrawable(image);
			_moneyPackView.setAlpha(1);
			_moneyPackView.setVisibility(VISIBLE);
			
			Log.e("AnswerView", "setImage -- Temp size: " + _imageWidth + " x " + _imageHeight);
			Log.e("AnswerView", "setImage -- Size: " + _moneyPackView.getWidth() + " x " + _moneyPackView.getHeight());
			// Restore size if necessary
			if ((_moneyPackView.getWidth() == 0 || _moneyPackView.getHeight() == 0) && _imageWidth > 0 && _imageHeight > 0)
			{
				Log.e("AnswerView", "setImage -- reset size: " + _imageWidth + " x " + _imageHeight);
				// Writing the saved size into the existing layout params and setting them again
				// makes the parent measure the view at that size.
				_moneyPackView.getLayoutParams().width = _imageWidth;
				_moneyPackView.getLayoutParams().height = _imageHeight;
				_moneyPackView.setLayoutParams(_moneyPackView.getLayoutParams());
			}
			
			_moneyPackView.requestLayout();
			Log.e("AnswerView", "setImage -- Alpha: " + _moneyPackView.getAlpha());
			Log.e("AnswerView", "setImage -- Size: " + _moneyPackView.getWidth() + " x " + _moneyPackView.getHeight());
		}
	}

	public ImageView getMoneyImageView() {
		return _moneyPackView;
	}

	
	public boolean isSoundActive() {
		return _isSoundActive;
	}
	
	public void setSoundActive(boolean isSoundActive) {
		_isSoundActive = isSoundActive;
	}

	public long getValue() {
		return _value;
	}

	public void setValue(long value)
	{
		// Passing the current amount as the previous one means sound plays only on a rise, e.g.
		// 500 to 800 plays, 800 to 500 does not.
		setValue(value, _value);
	}
	
	public void setValue(final long value, final long previousValue) {
		// Compared before _value is overwritten, since realSetValue later reads only _value and
		// this flag.
		final boolean playSound = value > previousValue;

		_value = value;
		
		if (_activity == null)
		{
			Log.e("AnswerView", "SetValue no Activity");
			realSetValue(playSound);
			return;
		}
		
		try 
		{
			// runOnUiThread runs at once when already on the UI thread and otherwise queues the
			// refresh, so _value changes immediately but the views may update later.
			_activity
					.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							realSetValue(playSound);
						}
					});
			
			Log.e("AnswerView", "SetValue Activity");
		} catch (Exception e) {
			e.printStackTrace();
			
			Log.e("AnswerView", "SetValue Catch");
			// If posting throws, the refresh still happens, on the calling thread.
			realSetValue(playSound);
		}

	}

	private void realSetValue(boolean playSound)
	{
		Log.e("AnswerView", "RealSetValue");
		
		if (_moneyValueTextView != null)
		{
			Log.e("AnswerView", "_moneyValueTextView != null");
			if (playSound && isSoundActive())
			{
				Log.e("AnswerView", "Sound Active");
				MediaUtils.playMoneyDrag();
			}
			// The amount goes through Utils.normalizeScoreForDisplay as a decimal string.
			_moneyValueTextView.setText(Utils.normalizeScoreForDisplay("" + _value));
		}

		if (_moneyPackView != null)
		{
			Log.e("AnswerView", "_moneyPackView != null");
			setImage(GameManager.getImageForAmount(_value));
		}
	}
	
	public void updateValue(long updateValue) 
	{
		long previousValue = _value;
		// Example: 500 plus -800 gives -300, clamped to 0; 0 is not above the previous 500, so no
		// sound plays.
		_value += updateValue;
		
		if (_value < 0)
		{
			_value = 0;
		}
		
		setValue(_value, previousValue);
	}

	public void setWrong() {
		
		// Nothing is animated at zero money.
		if (getValue() > 0)
		{
			// The image view's width and height are captured now, so they are both the size to
			// shrink from and the size to restore.
			RemoveMoneyAnimation removeMoneyAnimation = new RemoveMoneyAnimation(_moneyPackView);
			removeMoneyAnimation.setDuration(1000);
			// The animation is started on this layout, but it resizes _moneyPackView through its
			// layout params on each frame.
			startAnimation(removeMoneyAnimation);
		}
	}
	

	protected class RemoveMoneyAnimation extends Animation implements
			AnimationListener {

		final float _initialWidth;
		final float _initialHeight;
		
		final View _view;
		
		public RemoveMoneyAnimation(View view)
		{
			_view = view;
			
			_initialWidth = _view.getWidth();
			_initialHeight = _view.getHeight();
			
			setAnimationListener(this);
		}
		
		public void restoreViewSize()
		{
			_view.getLayoutParams().width = (int) _initialWidth;
			_view.getLayoutParams().height = (int) _initialHeight;
			
			_view.setLayoutParams(_view.getLayoutParams());
			// Rotation is reset too, since each frame turns the view.
			_view.setRotation(0);
			_view.requestLayout();
		}
		
		@Override
		public boolean willChangeBounds() {
			return true;
		}

		@Override
		protected void applyTransformation(float interpolatedTime,
				Transformation t) {
			try
			{
				if (interpolatedTime > 0.5f)
				{
					// Alpha is left alone for the first half, then falls linearly: at 0.75 it is
					// 0.5, at 1 it is 0.
					_view.setAlpha(-1 * (interpolatedTime - .5f) * 2 + 1);
				}
				
				// The last frame, which can come after the delayed restore below (and is drawn once
				// more after the end), restores the size instead; the view has faded out by then.
				if (interpolatedTime >= 1f)
				{
					restoreViewSize();
					return;
				}
				
				// Size shrinks linearly toward zero: a 200x100 view is 150x75 at 0.25.
				_view.getLayoutParams().width = (int) (_initialWidth - _initialWidth * interpolatedTime);
				_view.getLayoutParams().height = (int) (_initialHeight - _initialHeight * interpolatedTime);
				_view.setLayoutParams(_view.getLayoutParams());
				// Two full turns over the animation: 180 degrees at 0.25, 720 at the end.
				_view.setRotation(360 * interpolatedTime * 2);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}

		@Override
		public void onAnimationEnd(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
			
			// After the animation's duration, the saved size and zero rotation are restored
			// through the activity; any exception from that call, including one from a missing
			// activity, is printed and the last frame's restore remains.
			Handler handler = new Handler();
	        handler.postDelayed(new Runnable() {
	            public void run() {
	            	try
	            	{
	            		_activity.runOnUiThread(new Runnable(){

							@Override
							public void run() {
								restoreViewSize();
							}
	            			
	            		});
	            	}
	            	catch( Exception e)
	            	{
	            		e.printStackTrace();
	            	}
	            }
	        }, getDuration());
		}
	}
}
