/*
 * Slides two views sideways by the same distance while a third view fades, all driven by one
 * Animation's interpolated time. The constructor reads both start X values and precomputes the end
 * positions, the start alpha and the alpha change from the direction, so applyTransformation only
 * interpolates linearly on each frame.
 */
package com.synotor.moneyquiz.animations;

import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class OpenMenuAnimation extends Animation
{
	public enum Direction
	{
		LEFT,
		RIGHT
	}

	final View _view, _view2, _view3;
	final float _initialValue, _endValue, _initialValue2, _endValue2, _initialAlpha, _deltaAlpha;
	final Direction _direction;
	public OpenMenuAnimation(View v, View v2, View v3, float distance, Direction direction)
	{
		_direction = direction;
		_view = v;
		_view2 = v2;
		_view3 = v3;

		// Start positions are read here at construction, not when the animation starts, so moving
		// the views in between is not reflected.
		_initialValue = _view.getX();
		// With x = 100 and distance = 300, LEFT ends at -200 and RIGHT ends at 400.
		_endValue = _initialValue + (_direction == Direction.LEFT ? -1 : 1) * distance;
		_initialValue2 = _view2.getX();
		_endValue2 = _initialValue2 + (_direction == Direction.LEFT ? -1 : 1) * distance;
		_initialAlpha = _direction == Direction.LEFT ? 0 : 1;
		_deltaAlpha = _direction == Direction.LEFT ? 1 : -1;

		Log.e("OpenMenu", "V1: " + _initialValue + " -> " + _endValue);
		Log.e("OpenMenu", "V2: " + _initialValue2 + " -> " + _endValue2);
		Log.e("OpenMenu", "V3: " + _initialAlpha + " -> " + _deltaAlpha);
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t)
	{
		// Any exception while setting position or alpha is printed and swallowed so the remaining
		// frames still run.
		try
		{
			_view.setX(_initialValue + (_endValue - _initialValue) * interpolatedTime);
			_view2.setX(_initialValue2 + (_endValue2 - _initialValue2) * interpolatedTime);
			// LEFT fades alpha from 0 to 1, and RIGHT fades it from 1 to 0.
			_view3.setAlpha(_initialAlpha + _deltaAlpha * interpolatedTime);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public boolean willChangeBounds()
	{
		return true;
	}

	/**
	 * True for RIGHT, the direction that also fades the third view out.
	 */
	public boolean isHiding()
	{
		return _direction == Direction.RIGHT;
	}
}
