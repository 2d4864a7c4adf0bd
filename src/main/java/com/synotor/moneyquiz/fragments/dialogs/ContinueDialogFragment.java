/*
 * Runs the continue offer between the game screen and the ad layer. A tap on the video button asks
 * WMAdManager for a ready rewarded video, caching one if none is ready. If one is ready it is
 * shown with this fragment as its delegate. The network reports the reward through
 * rewardVideoGiveReward and the close through videoDidHide. Only a completed video leads to
 * doContinue, either at once or from onResume when the fragment was not resumed when the video
 * closed. Both outcomes dismiss the dialog and report once to the delegate set by setDelegate, or
 * to the host activity when it implements OnContinueChosen.
 */
package com.synotor.moneyquiz.fragments.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.synotor.moneyquiz.R;
import com.synotor.moneyquiz.classes.App;
import com.synotor.moneyquiz.utils.MediaUtils;
import com.synotor.moneyquiz.utils.PopUp;
import com.synotor.wmads.WMAdManager;
import com.synotor.wmads.interfaces.IWMRewardVideoDelegate;
import com.synotor.wmads.networks.WMSuperAd;

import org.jetbrains.annotations.NotNull;

/**
 * Offered once per game after a wrong answer: a watched rewarded video continues the game at the
 * same question, declining ends it.
 */
public class ContinueDialogFragment extends SuperDialogFragment implements IWMRewardVideoDelegate {
    /**
     * Receives the outcome and is cleared after its first callback; while null, the host activity
     * is used instead if it implements OnContinueChosen.
     */
    OnContinueChosen _delegate;
    /**
     * True only between a completed video's reward and its close; videoDidHide reads it and resets
     * it.
     */
    boolean _giveReward = false;
    /**
     * Set when the reward arrives while the fragment is not resumed. onResume then continues.
     */
    boolean _shouldDismiss = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_continue, container, false);

        applyGradient(root);

        // Setup dialog text
        ((TextView)root.findViewById(R.id.popupTitleTextView)).setText(App.getLocalizedString(R.string.continueTitle));
        ((TextView)root.findViewById(R.id.continueDescriptionTextView)).setText(App.getLocalizedString(R.string.continueDescription));

        // Set listeners
        root.setOnClickListener(this);
        Button watchAVideo = root.findViewById(R.id.watchAVideoButton);
        Button noThanks = root.findViewById(R.id.noThanksButton);
        watchAVideo.setText(App.getLocalizedString(R.string.watchAVideo));
        noThanks.setText(App.getLocalizedString(R.string.noThanks));
        watchAVideo.setOnClickListener(this);
        noThanks.setOnClickListener(this);

        return root;
    }

    public void onClick(View v) {
        // Check selected button
        switch (v.getId()) {
            case R.id.watchAVideoButton: {
                doButtonWatchVideo();
            }
            break;

            case R.id.noThanksButton: {
                doButtonNoThanks();
            }
            break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Finishes a reward that arrived while the video covered the screen.
        if (_shouldDismiss) {
            // Reset before continuing, so a later resume does not continue a second time.
            _shouldDismiss = false;
            doContinue();
        }
    }

    public void setDelegate(OnContinueChosen delegate) {
        _delegate = delegate;
    }

    private void doButtonWatchVideo() {
        MediaUtils.playClick();

        // The second argument makes every network that has the location cache a video when none is
        // ready, so a later tap can find one.
        if (WMAdManager.Companion.checkRewardVideoForZone(WMSuperAd.WMAdsLocation.VideoDefault, true)) {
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

    private void doButtonNoThanks() {
        MediaUtils.playClick();

        // The dialog is dismissed first, then the single callback runs.
        dismiss();

        if (_delegate != null) {
            _delegate.onNotContinueChosen();
            _delegate = null; // The callback is reached only once
        } else if (getActivity() != null && getActivity() instanceof OnContinueChosen) {
            ((OnContinueChosen) getActivity()).onNotContinueChosen();
        }
    }

    private void doContinue() {
        dismiss();

        if (_delegate != null) {
            _delegate.onContinueChosen();
            _delegate = null; // The callback is reached only once
        } else if (getActivity() != null && getActivity() instanceof OnContinueChosen) {
            ((OnContinueChosen) getActivity()).onContinueChosen();
        }
    }

    public static String getNameTag() {
        return "continue_dialog_fragment";
    }

    @Override
    public void rewardVideoGiveReward(boolean didComplete) {
        // Only records the reward, and only for a video watched to the end. The game continues in
        // videoDidHide, once the video has closed.
        _giveReward = didComplete;
    }

    @Override
    public void onWillDisplayRewardVideo() { }

    @Override
    public void onVideoError() { }

    @NotNull
    @Override
    public Activity getActivityContext() {
        return getActivity();
    }

    @Override
    public void onWillStartRewardVideo() { }

    /**
     * Without a reward the dialog stays open, so the user can try again or decline.
     */
    @Override
    public void videoDidHide() {
        if (!_giveReward)
            return;
        _giveReward = false;

        // dismiss() commits a fragment transaction, which throws once the fragment's state has
        // been saved, so a fragment that is not resumed defers the continue to onResume through
        // _shouldDismiss.
        if (isResumed()) {
            doContinue();
        } else {
            _shouldDismiss = true;
        }
    }

    /**
     * Through the delegate, each dialog sends at most one of these two calls, since the delegate
     * is cleared after use.
     */
    public interface OnContinueChosen {
        void onContinueChosen();
        void onNotContinueChosen();
    }
}
