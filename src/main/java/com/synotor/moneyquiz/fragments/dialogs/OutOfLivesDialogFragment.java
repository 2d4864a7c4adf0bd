/*
 * Shows the out-of-lives dialog, which displays the current lives and a ticking countdown to the
 * next refill, and offers two ways to continue: an in-app purchase or a rewarded video. Button
 * taps go through onClick to the purchase, video or close handlers. The InApp and ad-manager
 * callbacks on this same object then deliver the outcome. Each outcome is reported to one
 * OnOutOfLives receiver: the delegate from setDelegate if set, otherwise the hosting activity if
 * it implements the interface. A java.util.Timer drives the countdown refresh; it is started in
 * onCreateView and onResume and stopped in onPause.
 */
package com.synotor.moneyquiz.fragments.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.synotor.moneyquiz.R;
import com.synotor.moneyquiz.billing.InApp;
import com.synotor.moneyquiz.classes.App;
import com.synotor.moneyquiz.interfaces.OnLifeGiven;
import com.synotor.moneyquiz.utils.AchievementsManager;
import com.synotor.moneyquiz.utils.LifeManager;
import com.synotor.moneyquiz.utils.MediaUtils;
import com.synotor.moneyquiz.utils.PopUp;
import com.synotor.moneyquiz.utils.PreferencesManager;
import com.synotor.moneyquiz.utils.Utils;
import com.synotor.wmads.WMAdManager;
import com.synotor.wmads.interfaces.IWMRewardVideoDelegate;
import com.synotor.wmads.networks.WMSuperAd;
import com.synotor.wmanalytics.WMAnalyticsManager;

import java.util.Timer;
import java.util.TimerTask;

import org.jetbrains.annotations.NotNull;

/**
 * This class represents a dialog fragment that presents the options to refill or obtain more lives (letting the user interact with ads and buy in-app products)
 * It also shows a countdown timer until the next life refill
 */
public class OutOfLivesDialogFragment extends SuperDialogFragment implements IWMRewardVideoDelegate, InApp.OnInAppPurchase {
    /**
     * Milliseconds, used as both the initial delay and the period of the countdown timer;
     * startTimer refreshes the views itself first, so the first timer tick follows one second
     * later.
     */
    public static final long TIMER_UPDATE_DELAY = 1000;

    /**
     * Receiver for the dialog's outcome; it takes priority over the hosting activity and is set to
     * null after each callback it receives, so it is notified only once.
     */
    OnOutOfLives _delegate;
    /**
     * Passed through unchanged to onLifeGained; this class never calls it itself.
     */
    OnLifeGiven _lifeGivenDelegate;
    /**
     * Null whenever no countdown is running; startTimer checks this so it never stacks a second
     * timer.
     */
    Timer _timer;
    /**
     * Set by rewardVideoGiveReward and read by videoDidHide to decide whether the closed video
     * earns a life.
     */
    boolean _giveReward = false;
    /**
     * Set when a rewarded video closes while the fragment is not resumed, so onResume delivers
     * onLifeGained and dismisses instead of restarting the countdown.
     */
    boolean _shouldDismiss = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_out_of_lives, container, false);

        applyGradient(root);

        // Setup dialog text
        TextView ohNoTextView = root.findViewById(R.id.ohNoTitleTextView);
        ohNoTextView.setText(App.getLocalizedString(R.string.ohNo));

        TextView youRanOutOfLivesTextView = root.findViewById(R.id.youRanOutOfLivesTextView);
        youRanOutOfLivesTextView.setText(App.getLocalizedString(R.string.outOfLives));

        // Set listeners
        root.setOnClickListener(this);
        Button getMoreLives = root.findViewById(R.id.getMoreLivesButton);
        Button watchAVideo = root.findViewById(R.id.watchAVideoButton);

        // Set in app recharge price
        String inAppRechargePrice = "" + PreferencesManager.getSavedValue("preferences_in_app_recharge_price", "");

        // The saved value was turned into a String by the empty-string prefix; when it is empty,
        // the localized default price is formatted and shown instead.
        if (Utils.isEmpty(inAppRechargePrice)) {
            inAppRechargePrice = Utils.formatMoneyForDisplay(App.getLocalizedString(R.string.inAppRechargePrice));
        }

        getMoreLives.setText(App.getLocalizedString(R.string.rechargeLives) + " (" + inAppRechargePrice + ")");
        watchAVideo.setText(App.getLocalizedString(R.string.watchAVideo));

        getMoreLives.setOnClickListener(this);
        watchAVideo.setOnClickListener(this);

        // Set close listener
        root.findViewById(R.id.closeImageButton).setOnClickListener(this);

        // Set timer
        startTimer();

        return root;
    }

    public void onClick(View v) {
        // Check selected button
        switch (v.getId()) {
            case R.id.getMoreLivesButton: {
                doButtonGetMoreLives();
            }
            break;

            case R.id.watchAVideoButton: {
                doButtonWatchVideo();
            }
            break;

            case R.id.closeImageButton: {
                doButtonClose();
            }
            break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // A reward that arrived while paused is delivered here, once the fragment is resumed,
        // rather than in videoDidHide.
        if (_shouldDismiss) {

            if (_delegate != null) {
                _delegate.onLifeGained(_lifeGivenDelegate);
                _delegate = null;
            } else if (getActivity() != null && getActivity() instanceof OutOfLivesDialogFragment.OnOutOfLives) {
                ((OutOfLivesDialogFragment.OnOutOfLives) getActivity()).onLifeGained(_lifeGivenDelegate);
            }

            dismiss();
        }
        else {
            // Refresh the countdown and restart the timer
            startTimer();
        }
    }

    /**
     * Stopping the timer here and restarting it in onResume keeps the background ticks from
     * refreshing views while the dialog is paused.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        // Stop the countdown while paused
        stopTimer();
    }

    public void setDelegate(OnOutOfLives delegate) {
        _delegate = delegate;
    }

    public void setLifeGivenDelegate(OnLifeGiven delegate) {
        _lifeGivenDelegate = delegate;
    }

    private void doButtonGetMoreLives() {
        WMAnalyticsManager.Companion.sendEvent("No Lives", "Refill lives", "-");

        MediaUtils.playClick();

        // The purchase result comes back through onPurchaseComplete or onPurchaseError on this
        // object.
        InApp.buy(App.getLocalizedString(R.string.inAppRechargeLivesSKU), this);
    }

    private void doButtonWatchVideo() {
        MediaUtils.playClick();

        // The video is shown only when the ad manager reports one ready for the VideoDefault zone;
        // otherwise a not-available popup appears and this dialog stays open.
        if (WMAdManager.Companion.checkRewardVideoForZone(WMSuperAd.WMAdsLocation.VideoDefault, true)) {
            WMAnalyticsManager.Companion.sendEvent("No Lives", "Watch a video", "-");

            // Passing this as the delegate routes rewardVideoGiveReward and videoDidHide back to
            // this fragment.
            WMAdManager.Companion.showRewardVideoWithDelegate(this, WMSuperAd.WMAdsLocation.VideoDefault);
        } else {
            // The video is not yet available
            PopUp.showAlertDialog1Button(getActivity(), App.getLocalizedString(R.string.videoNotAvaiable), "OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }
    }

    private void doButtonClose() {
        WMAnalyticsManager.Companion.sendEvent("No Lives", "Close", "-");

        MediaUtils.playClick();

        // The delegate wins; the activity is notified only when no delegate is set, so the close
        // reaches exactly one receiver.
        if (_delegate != null) {
            _delegate.onCloseOutOfLivesDialog();
            _delegate = null; // The callback is reached only once
        } else if (getActivity() != null && getActivity() instanceof OnOutOfLives) {
            ((OnOutOfLives)getActivity()).onCloseOutOfLivesDialog();
        }

        dismiss();
    }

    private void startTimer()
    {
        updateLivesTimer();

        // The view refresh above runs on every call, but a timer is created only when none exists,
        // so calls from both onCreateView and onResume leave a single timer.
        if (_timer == null)
        {
            _timer = new Timer();
            _timer.scheduleAtFixedRate(new CountdownTimerTask(), TIMER_UPDATE_DELAY, TIMER_UPDATE_DELAY);
        }
    }
    private void stopTimer()
    {
        try
        {
            if (_timer != null)
            {
                // A cancelled java.util.Timer cannot take new tasks, which is why the field is
                // nulled below and startTimer builds a fresh one next time.
                _timer.cancel();
                _timer.purge();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        _timer = null;
    }

    private void updateLivesTimer()
    {
        Log.e("OutOfLives", "UpdateTimer");

        try
        {
            // getView is still null during onCreateView, so the call made from there updates
            // nothing and the first values appear at the first tick.
            if (getView() != null)
            {
                // Current lives
                Log.e("OutOfLives", "Lives: " + LifeManager.getLives());
                ((TextView)getView().findViewById(R.id.currentLivesTextView)).setText(LifeManager.getLives() + "");

                // Next life countdown
                long time = LifeManager.getTimeUntilNextUpdate();

                Log.e("OutOfLives", "Time: " + time);
                Log.e("OutOfLives", "TimeStr: " + Utils.timeToString(time));
                ((TextView)getView().findViewById(R.id.livesCountDownTextView)).setText(Utils.timeToString(time));

                Log.e("OutOfLives", "Visible: " + (time > 0 ? "Visible" : "Gone"));
                // Any positive time shows the countdown; zero or less hides it.
                getView().findViewById(R.id.livesCountDownTextView).setVisibility(time > 0 ? View.VISIBLE : View.GONE);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the Timer's background thread, so it only posts the refresh to the UI thread, where
     * views may be changed.
     */
    private class CountdownTimerTask extends TimerTask
    {
        @Override
        public void run()
        {
            try
            {
                // The fragment can be detached between ticks, so the activity is checked before
                // posting and the view again when the posted code runs.
                if (getActivity() != null)
                {
                    getActivity().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                if (getView() != null)
                                {
                                    updateLivesTimer();
                                }
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    public static String getNameTag() {
        return "out_of_lives_dialog_fragment";
    }

    @Override
    public void rewardVideoGiveReward(boolean didComplete) {
        // Only records the reward, and only for a video watched to the end. Lives are granted
        // later in videoDidHide, once the video has closed.
        _giveReward = didComplete;
    }

    @Override
    public void onWillDisplayRewardVideo() { }

    /**
     * A failed video records no reward and leaves the dialog open.
     */
    @Override
    public void onVideoError() { }

    /**
     * The ad manager takes the activity to present the video from here.
     */
    @NotNull
    @Override
    public Activity getActivityContext() {
        return getActivity();
    }

    @Override
    public void onWillStartRewardVideo() { }

    @Override
    public void videoDidHide() {

        // Both branches grant the life only for a completed video; if the fragment is not resumed,
        // the callback and dismissal wait for onResume through _shouldDismiss.
        if (_giveReward && _delegate != null) {
            if (isResumed()) {
                _delegate.onLifeGained(_lifeGivenDelegate);
                _delegate = null;
                dismiss();
            }
            else {
                _shouldDismiss = true;
            }
        } else if (_giveReward && getActivity() != null && getActivity() instanceof OutOfLivesDialogFragment.OnOutOfLives) {
            if (isResumed()) {
                ((OutOfLivesDialogFragment.OnOutOfLives) getActivity()).onLifeGained(_lifeGivenDelegate);
                dismiss();
            }
            else {
                _shouldDismiss = true;
            }
        }
    }

    @Override
    public void onPurchaseComplete(String sku) {
        // Any completed purchase marks the user premium before the lives for that SKU are granted.
        PreferencesManager.setIsPremium(true);

        LifeManager.givePurchase(sku);
        AchievementsManager.checkPremiumAchievement(getActivity(), true);

        if (_delegate != null) {
            _delegate.onGetMore();
            _delegate = null;
        } else if (getActivity() != null && getActivity() instanceof OutOfLivesDialogFragment.OnOutOfLives) {
            ((OnOutOfLives)getActivity()).onGetMore();
        }

        dismiss();
    }

    /**
     * On failure the dialog stays open, so the user can retry or choose the video instead.
     */
    @Override
    public void onPurchaseError() {
        PopUp.showAlertDialog1Button(getActivity(), App.getLocalizedString(R.string.generalError), "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
    }

    /**
     * One method per outcome: closed without lives, lives bought, or a life earned from a video.
     */
    public interface OnOutOfLives {
        void onCloseOutOfLivesDialog();
        void onGetMore();
        void onLifeGained(OnLifeGiven delegate);
    }
}
