/*
 * Shows one tip at a time in a table row: an image slides up from below its parent, then a title
 * and a text fade in; a dismiss runs the same two phases in reverse. initViews must run on the
 * inflated row before show, since it binds the child views and registers a one-shot layout
 * listener that records the image's resting Y and parks it below the parent. show drops repeat or
 * locked requests, cancels any pending auto-dismiss, and either shows at once or dismisses the
 * current tip and shows the new one a second later; realShow defers to the layout listener through
 * _pendingHelp until the first layout has happened.
 */
package com.synotor.moneyquiz.views.game;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import com.synotor.moneyquiz.R;
import com.synotor.moneyquiz.classes.App;

import java.util.Timer;
import java.util.TimerTask;

public class TipsView extends TableRow {
	public enum Help {
		NoHelp,
		HowToPlay, 
		NeedToLeaveOneEmpty, 
		NeedToUseAllMoney, 
		ClickToAddMoney, 
		LongPressToGrabMoney
	}
	
	/**
	 * Tip whose text is showing; compared in show to ignore a repeat of the visible tip.
	 */
	Help _helpType = Help.NoHelp;
	/**
	 * Set when show accepts a request and cleared in realShow, so calls arriving during the
	 * one-second switch or before the first layout are dropped.
	 */
	boolean _isLocked = false;
	boolean _isVisible = false;
	/**
	 * Resting Y of the image recorded at first layout; the slide-in ends here and the slide-out
	 * starts here.
	 */
	float _savedYImagePos = 0;
	boolean _hasDrawn = false;
	/**
	 * Set with _pendingHelp when realShow runs before the first layout, so the listener shows that
	 * tip once layout is done.
	 */
	boolean _shouldAnimate = false;
	Timer _dismissTimer;
	
	ImageView _tipsImageView;
	Help _pendingHelp; 
	TextView _tipsTitleTextView;
	TextView _tipsTextContentTextView;
	
	/**
	 * Together the two phases give each animation 500 ms: 300 ms of slide, then 200 ms of fading.
	 */
	private final static long IMAGE_ANIMATION_TIME = 300;
	private final static long TITLE_ANIMATION_TIME = 200;
	private final static long DISMISS_TIMER = 8500;
	private final static long DELAY_BETWEEN_TIPS = 1000;
	
	public TipsView(Context context) {
		this(context, null);
	}

	public TipsView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void initViews() {
		_tipsImageView = (ImageView)findViewById(R.id.tipsImageView);
		_tipsTitleTextView = (TextView)findViewById(R.id.tipsTitleTextView);
		_tipsTextContentTextView = (TextView)findViewById(R.id.tipsTextContentTextView);
		
		_tipsTitleTextView.setText(App.getLocalizedString(R.string.remember));
		
		_tipsTextContentTextView.setText("");
		
		_tipsImageView.setAlpha(0);
		_tipsTitleTextView.setAlpha(0);
		_tipsTextContentTextView.setAlpha(0);
		
		getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
	        public void onGlobalLayout() {
	        	// At this point all measurements have been done and we can remove this listener
	            getViewTreeObserver().removeOnGlobalLayoutListener(this);
	            
	            // Read before the move below, so it holds the position from layout.
	            _savedYImagePos = _tipsImageView.getY();
	            
	            // Set the image to bottom
	            _tipsImageView.setY(((View) _tipsImageView.getParent()).getHeight());
	            _tipsImageView.setAlpha(1);
	            
	            Log.e("Tips", "Draw");
	            _hasDrawn = true;
	            if (_shouldAnimate) {
	            	Log.e("Tips", "Should animate");
	            	_shouldAnimate = false;
	            	realShow(_pendingHelp);
	            	_pendingHelp = null;
	            }
	        }}
	    );
	}

	private void setHelpType(Help helpType) {
		_helpType = helpType;
		
		int textId = -1;
		// NoHelp matches no case, so textId stays -1 and the text is empty.
		switch(_helpType) {
		case HowToPlay:
			textId = R.string.rulesHowToPlayLine1;
			break;
		case NeedToLeaveOneEmpty:
			textId = R.string.rulesHowToPlayLine2;
			break;
		case NeedToUseAllMoney:
			textId = R.string.rulesHowToPlayLine3;
			break;
		case ClickToAddMoney:
			textId = R.string.rulesHowToBetLine1;
			break;
		case LongPressToGrabMoney:
			textId = R.string.rulesHowToBetLine2;
			break;
		}
		
		String text = textId != -1 ? App.getLocalizedString(textId) : "";
		
		_tipsTextContentTextView.setText(text);
		
	}
	
	public void show(final Help helpType) {
		// Only an identical tip already visible is skipped; a different tip replaces the current
		// one.
		if ((_isVisible && _helpType == helpType) || _isLocked) {
			return;
		}
		if (_dismissTimer != null) {
			try {
				_dismissTimer.cancel();
				_dismissTimer.purge();
			} catch (Exception e) {
				e.printStackTrace();
			}
			_dismissTimer = null;
		}
		_isLocked = true;
		if (_isVisible) {
			dismiss();
			// The new tip waits DELAY_BETWEEN_TIPS, 1000 ms, which leaves the 500 ms dismiss
			// animation time to finish first.
			Handler handler = new Handler();
	        handler.postDelayed(new Runnable() {
	            public void run() {
	            	realShow(helpType);
	            }
	        }, DELAY_BETWEEN_TIPS);
		}
		else {
			realShow(helpType);
		}
	}
	
	public void dismiss() {
		if (_isVisible) {
			_isVisible = false;
			
			TipAnimation tipAnimation = new TipAnimation(false);
			
			tipAnimation.setDuration(IMAGE_ANIMATION_TIME + TITLE_ANIMATION_TIME);
			
			startAnimation(tipAnimation);
		}
    }
	
	private class TipAnimation extends Animation implements AnimationListener {

		final float _initialY;
		final float _deltaY;
		final float _initialAlpha;
		final float _deltaAlpha;
		/**
		 * Share of the total duration taken by each phase, set in setDuration: with 500 ms they
		 * are 0.6 and 0.4.
		 */
		float _imagePhaseFraction,  _titlePhaseFraction;
		
		public TipAnimation(boolean show)
		{
			super();
			
			// Off-screen is the parent height plus 10px. _deltaY is a delta, not a position.
			// With parent 400 and saved Y 100, showing starts at 410 with delta -310.
			_initialY = show ? ((View) _tipsImageView.getParent()).getHeight() + 10 : _savedYImagePos;
			_deltaY = (show ? _savedYImagePos : ((View) _tipsImageView.getParent()).getHeight() + 10) - _initialY;
			_initialAlpha = show ? 0f : 1f;
			// Showing fades the text from 0 to 1, dismissing from 1 to 0.
			_deltaAlpha = !show ? -1f : 1f;
			
			setAnimationListener(this);
		}
		
		@Override
		public void setDuration(long durationMillis) {
			super.setDuration(durationMillis);
			_imagePhaseFraction = IMAGE_ANIMATION_TIME / (float)durationMillis;
			_titlePhaseFraction = TITLE_ANIMATION_TIME / (float)durationMillis;
		}
		
		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) 
		{
			try
			{
				// Image slide phase
				if ((long) (getDuration() * interpolatedTime) <= IMAGE_ANIMATION_TIME)
				{
					interpolatedTime = interpolatedTime / _imagePhaseFraction;
					_tipsImageView.setY(_initialY + (_deltaY * interpolatedTime));
				}
				else
				{
					// Alpha animation
					interpolatedTime = ( interpolatedTime - _imagePhaseFraction) / _titlePhaseFraction;
					_tipsTitleTextView.setAlpha(_initialAlpha + (_deltaAlpha * interpolatedTime));
					_tipsTextContentTextView.setAlpha(_initialAlpha + (_deltaAlpha * interpolatedTime));
				}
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
			// 100 ms after the planned end, the final Y and alpha are written directly, so the end
			// state holds even if no frame landed exactly at a phase end; the context must be an
			// Activity, and any exception is printed and skipped.
			Handler handler = new Handler();
	        handler.postDelayed(new Runnable() {
	            public void run() {
	            	if (getContext() != null)
	    			{
	    				try
	    				{
	    					((Activity)TipsView.this.getContext()).runOnUiThread(new Runnable(){
	
	    						@Override
	    						public void run() {
	    							try
	    			    			{
	    								_tipsImageView.setY(_initialY + _deltaY);
	    								_tipsTitleTextView.setAlpha(_initialAlpha + _deltaAlpha);
	    								_tipsTextContentTextView.setAlpha(_initialAlpha + _deltaAlpha);
	    							}
	    							catch (Exception e)
	    							{
	    								e.printStackTrace();
	    							}
	    						}
	    					});
	    				}
	    				catch (Exception e)
	    				{
	    					e.printStackTrace();
	    				}
	    			}
	            }
	        }, getDuration() + 100);
		}

		@Override
		public boolean willChangeBounds() {
			return true;
		}
	}
	
	private void realShow(final Help helpType) {
		// Before the first layout the saved Y and parent height are not known yet, so the request
		// waits in _pendingHelp.
		if (!_hasDrawn) {
			Log.e("Tips", "No draw");
			_shouldAnimate = true;
			_pendingHelp = helpType;
			return;
		}
		
		// Text is hidden before the new string is set, so it appears only through the fade.
		_tipsTitleTextView.setAlpha(0);
		_tipsTextContentTextView.setAlpha(0);
		
		setHelpType(helpType);
		_isVisible = true;
		_isLocked = false;
		
		TipAnimation tipAnimation = new TipAnimation(true);
		
		tipAnimation.setDuration(IMAGE_ANIMATION_TIME + TITLE_ANIMATION_TIME);
		
		startAnimation(tipAnimation);
		
		// Every realShow schedules its own dismiss 8500ms later, which the next show() cancels.
		_dismissTimer = new Timer();
		_dismissTimer.schedule(new TimerTask() {
            public void run() {
            	// The timer fires on its own thread; post moves dismiss onto the view's UI thread.
            	post(new Runnable() {
            		public void run() {
            			dismiss();
            		}
            	});
            }
        }, DISMISS_TIMER);
	}
}
