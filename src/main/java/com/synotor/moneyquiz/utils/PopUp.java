/*
 * Shows Android progress and alert dialogs from static helpers and keeps track of what it shows so
 * that it can be dismissed later. One progress dialog at a time is held in _pd; showProgressDialog
 * replaces it and hideProgressDialog clears it. Every alert built by the String overloads is
 * appended to alertDialogs, which closePopUps dismisses and empties. The Object and int overloads
 * turn resource ids into text through App.getMyString and then call the String overloads, so all
 * alerts share one build path. The dialogs returned by getProgressDialog and getProgressBar are
 * not tracked, so the caller must dismiss them.
 */
package com.synotor.moneyquiz.utils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.view.Gravity;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.synotor.moneyquiz.R;
import com.synotor.moneyquiz.classes.App;

import java.util.ArrayList;
import java.util.Iterator;

public class PopUp {

	/**
	 * The single shared progress dialog. It is null whenever none is held, because
	 * hideProgressDialog resets it even when nothing was showing.
	 */
	static private ProgressDialog _pd;

	/**
	 * Gains one entry per alert shown and is emptied only by closePopUps, so alerts already closed
	 * by their buttons stay listed until then.
	 */
	static private ArrayList<AlertDialog> alertDialogs = new ArrayList<>();

	public static void showProgressDialog(Context context) {
		// Dismissing the previous dialog first stops a second call from leaving an earlier one on
		// screen with no reference left to close it.
		hideProgressDialog();
		_pd = buildProgressDialog(context, null);
		_pd.show();
	}

	public static ProgressDialog buildProgressDialog(Context context, @Nullable DialogInterface.OnCancelListener listener) {

		final ProgressDialog progressDialog = new ProgressDialog(context);
		// Back and outside taps can cancel the dialog only when there is a listener to hear it.
		// With a null listener the dialog closes only through hideProgressDialog or dismiss.
		progressDialog.setCancelable(listener != null);
		if(listener != null) {
			progressDialog.setOnCancelListener(listener);
		}
		progressDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				// Swaps in the custom layout when the dialog is shown, after ProgressDialog has
				// set up its own views.
				progressDialog.setContentView(R.layout.simple_progressdialog);
			}
		});
		return progressDialog;
	}

	public static void hideProgressDialog() {

		// Only a showing dialog is dismissed. An exception from dismiss is printed and swallowed,
		// so the reference is still cleared below.
		if(_pd != null && _pd.isShowing()) {
			try {
				_pd.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		_pd = null;
	}

	

	public static ProgressDialog getProgressDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener progressDialogOnCancelListener) {
		// Passes a null title and message, so neither is set and only the indeterminate spinner
		// appears. The dialog is shown before it is returned.
		return getProgressDialog(context, null, null, progressDialogOnCancelListener, cancelable);
	}

	public static ProgressDialog getProgressDialog(Context context, String title, String messageStr, DialogInterface.OnCancelListener popupCancelListener, boolean cancelable) {
		ProgressDialog progress = new ProgressDialog(context);
		progress.setCancelable(cancelable);
		progress.setIndeterminate(true);
		if(popupCancelListener != null) {
			progress.setOnCancelListener(popupCancelListener);
		}
		if(title != null) {
			progress.setTitle(title	);
		}
		if(messageStr != null) {
			progress.setMessage(messageStr);
		}
		progress.show();
		return progress;
	}
	
	public static ProgressDialog getProgressBar(Context context, String title, String messageStr, DialogInterface.OnCancelListener popupCancelListener, boolean cancelable) {
		ProgressDialog progress = new ProgressDialog(context);
		progress.setCancelable(cancelable);
		// Unlike getProgressDialog, this is a determinate horizontal bar from 0 to 100, which the
		// caller advances with setProgress on the returned dialog.
		progress.setIndeterminate(false);
		progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progress.setProgress(0);
		progress.setMax(100);
		if(popupCancelListener != null) {
			progress.setOnCancelListener(popupCancelListener);
		}
		if(title != null) {
			progress.setTitle(title	);
		}
		if(messageStr != null) {
			progress.setMessage(messageStr);
		}
		progress.show();
		return progress;
	}
	
	
	public static void showAlertDialogNeedsConnection(Context context)
	{
	}
	
	public static void showAlertDialog1Button(Context context, Object message, Object btnStr, OnClickListener btnOnClick)
	{
		String msg = "";
		// An Integer is taken as a string resource id. Anything else becomes text by
		// concatenation, so a String passes through unchanged and a null message shows as "null".
		if (message instanceof Integer)
		{
			msg = App.getMyString((Integer)message);
		}
		else
		{
			msg = "" + message;
		}
		String btn = "";		
		// The button label goes through the same conversion on its own, so a resource id message
		// can sit beside a literal label.
		if (btnStr instanceof Integer)
		{
			btn = App.getMyString((Integer)btnStr);
		}
		else
		{
			btn = "" + btnStr;
		}
		
		showAlertDialog1Button(context, msg, btn, btnOnClick);
	}
	
	public static void showAlertDialog1Button(Context context, String message, String btnStr, OnClickListener btnOnClick)
	{			
		AlertDialog dialog = new AlertDialog.Builder(context)
		.setTitle("")
		.setMessage(message)
		.setPositiveButton(btnStr, btnOnClick)
		.create();
		// The message view can be looked up only after show(), so the centering below must come
		// after this call.
		dialog.show();
		
		TextView t = (TextView)dialog.findViewById(android.R.id.message);
		t.setGravity(Gravity.CENTER);		
		// Recorded so that closePopUps can dismiss it later.
		alertDialogs.add(dialog);
	}
	
	public static void showAlertDialog2Buttons(Context context, Object message, Object btnPositive, Object btnNegative,
            OnClickListener btnPositiveOnClick, OnClickListener btnNegOnClick)
	{		
		String msg = "";
		// Each of the three values is resolved separately by the same Integer-or-text rule as the
		// one-button variant.
		if (message instanceof Integer)
		{
			msg = App.getMyString((Integer)message);
		}
		else
		{
			msg = "" + message;
		}
		String btnPos = "";		
		if (btnPositive instanceof Integer)
		{
			btnPos = App.getMyString((Integer)btnPositive);
		}
		else
		{
			btnPos = "" + btnPositive;
		}
		
		String btnNeg = "";		
		if (btnNegative instanceof Integer)
		{
			btnNeg = App.getMyString((Integer)btnNegative);
		}
		else
		{
			btnNeg = "" + btnNegative;
		}
		
		showAlertDialog2Buttons(context, msg, btnPos, btnNeg, btnPositiveOnClick, btnNegOnClick);
	}
	

	

	public static void showAlertDialog2Buttons(Context context, String message, String btnPositive, String btnNegative,
	OnClickListener btnPositiveOnClick, OnClickListener btnNegOnClick)
	{
		
		AlertDialog dialog =  new AlertDialog.Builder(context)
		.setTitle("")
		.setMessage(message)
		.setPositiveButton(btnPositive,	btnPositiveOnClick)
		.setNegativeButton(btnNegative, btnNegOnClick)
		.create();
		dialog.show();
		
		TextView t = (TextView)dialog.findViewById(android.R.id.message);
		t.setGravity(Gravity.CENTER);
		// Tracked for closePopUps, like the one-button variant.
		alertDialogs.add(dialog);
	}
	
	public static void showAlertDialog3Buttons(Context context, int message, int btnPositive, int btnNegative,
            int btnNeutral, OnClickListener btnPositiveOnClick, OnClickListener btnNegOnClick,
            OnClickListener btnNeutralOnClick) {

		// All four resource ids are resolved up front and passed to the String overload.
		showAlertDialog3Buttons(context, App.getMyString(message), App.getMyString(btnPositive),
				App.getMyString(btnNegative), App.getMyString(btnNeutral), btnPositiveOnClick, btnNegOnClick, btnNeutralOnClick);

	}

	public static void showAlertDialog3Buttons(Context context, String message, String btnPositive, String btnNegative,
											   String btnNeutral, OnClickListener btnPositiveOnClick, OnClickListener btnNegOnClick,
											   OnClickListener btnNeutralOnClick) {

		AlertDialog dialog = new AlertDialog.Builder(context).setTitle("").setMessage(message)
				.setPositiveButton(btnPositive, btnPositiveOnClick).setNeutralButton(btnNeutral, btnNeutralOnClick)
				.setNegativeButton(btnNegative, btnNegOnClick).create();
		dialog.show();

		// Looked up after show() for the same reason as in the other variants.
		TextView t = (TextView) dialog.findViewById(android.R.id.message);

		t.setGravity(Gravity.CENTER);
		alertDialogs.add(dialog);
	}

	public static void closePopUps() {

		// Removing through the iterator rather than the list avoids a
		// ConcurrentModificationException during the walk. Every entry, null or not, is removed,
		// so the list is empty afterwards.
		for(Iterator<AlertDialog> iterator = alertDialogs.iterator(); iterator.hasNext();)
		{
			AlertDialog valueDialog = iterator.next();
			if (valueDialog != null) {
				// A failed dismiss is printed and ignored, so the remaining dialogs are still
				// closed and removed.
				try {
					valueDialog.dismiss();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			iterator.remove();
		}

	}



}
