/*
 * Base fragment that keeps its hosting activity, and that activity as a click listener, listens to
 * the default shared preferences while resumed, and routes activity results. onResume registers
 * the listener and calls refreshView, onPause unregisters it, so changes arrive only while
 * resumed. A language change triggers refreshView, and every change is passed on to an activity
 * that also listens. Subclasses override refreshView and set mView to their root view.
 */
package com.synotor.moneyquiz.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;

import androidx.annotation.Nullable;

import com.synotor.moneyquiz.classes.SuperActivity;
import com.synotor.moneyquiz.utils.FacebookManager;

public class SuperFragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener {
			
	protected View mView;
	/**
	 * Set in onAttach only when the activity implements OnClickListener; otherwise it stays null
	 * and the cast failure is just logged.
	 */
	protected View.OnClickListener mListener;
	protected Activity mActivity;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
		try{
			mListener = (View.OnClickListener) activity;
		}
		catch(ClassCastException e){
			Log.d("Error", "Error casting listener in " + this.getClass().getSimpleName());
		}
	}
	
	@Override 
	public void onResume() {
		super.onResume();
		
		try {
			PreferenceManager.getDefaultSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(this);
		} catch (Exception e) {
			e.printStackTrace();
		}

		refreshView();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		try {
			PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if(key.equals("preferences_language"))
			try {

				refreshView();

			} catch (Exception e) {
				e.printStackTrace();
			}
		
		// Forwarded for every key, after the language check.
		if (getActivity() instanceof SharedPreferences.OnSharedPreferenceChangeListener) {
			try {
				((SharedPreferences.OnSharedPreferenceChangeListener) getActivity()).onSharedPreferenceChanged(sharedPreferences, key);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Empty hook; subclasses redraw their views here.
	 */
	public void refreshView() {

	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Results handled by FacebookManager stop here; the rest go to the SuperActivity, and a
		// cast or call failure is only logged.
		if(FacebookManager.onActivityResult(requestCode, resultCode, data))
			return;

		try {

			((SuperActivity) getActivity()).onActivityResult(requestCode, resultCode, data);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
