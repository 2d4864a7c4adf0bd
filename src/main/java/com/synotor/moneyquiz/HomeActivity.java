/*
 * Builds the screen once in onCreate, wires its clicks and fills it through refreshView.
 * refreshView runs again on every onResume, so money and lives are current after a game or a store
 * visit. onResume also consumes the quit-game flags kept in App and may show a full-screen ad,
 * with this activity as the ad delegate. Every click goes to SuperActivity.onClick first; then
 * play and ranking are handled here.
 */
package com.synotor.moneyquiz;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.synotor.moneyquiz.classes.App;
import com.synotor.moneyquiz.classes.SuperActivity;
import com.synotor.moneyquiz.interfaces.OnLifeGiven;
import com.synotor.moneyquiz.utils.GameManager;
import com.synotor.moneyquiz.utils.LifeManager;
import com.synotor.moneyquiz.utils.MediaUtils;
import com.synotor.moneyquiz.utils.PreferencesManager;
import com.synotor.wmads.WMAdManager;
import com.synotor.wmads.interfaces.IWMFullScreenAdDelegate;
import com.synotor.wmads.networks.WMSuperAd;

import org.jetbrains.annotations.NotNull;

/**
 * The home screen and the root of the app: play, rankings, store, profile and the settings panel,
 * with the total money and the lives.
 */
public class HomeActivity extends SuperActivity implements OnLifeGiven, IWMFullScreenAdDelegate {

    TextView _totalMoneyTextView;
    TextView _livesTextView;
    Button _playButton;
    Button _rankingButton;
    TextView _storeTextView;
    TextView _profileTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        initViews();
        setListeners();

        refreshView();
    }

    @Override
    public void onResume() {
        super.onResume();

        // PlayActivity sets both flags when a game is quit; the ad it asked for is shown here,
        // on the way back, unless the user is premium.
        if (App.didQuitGame) {
            // Cleared before anything else, so the ad check runs once per quit game and not on
            // every later resume.
            App.didQuitGame = false;
            if (App.shouldShowAd && !PreferencesManager.IsPremium())
                WMAdManager.Companion.showFullScreenAdsWithDelegate(this, WMSuperAd.WMAdsLocation.FullScreenDefault);
            // Reset even when no ad was shown, for example for a premium user, so the request does
            // not outlive this return.
            App.shouldShowAd = false;
        }

        // Money and lives change in the game and the store, so they are read again on every return.
        refreshView();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        switch (v.getId()) {
            case R.id.playButton:
                doButtonStartGame(true, false, this);
                break;
            case R.id.rankingButton:
                MediaUtils.playClick();
                startActivity(new Intent(this, RankingActivity.class));
                break;
            default:
                break;
        }
    }

    private void initViews() {
        _totalMoneyTextView = (TextView) findViewById(R.id.totalMoneyTextView);
        _livesTextView = (TextView) findViewById(R.id.livesTextView);
        _playButton = (Button) findViewById(R.id.playButton);
        _rankingButton = (Button) findViewById(R.id.rankingButton);
        _storeTextView = (TextView) findViewById(R.id.storeTextView);
        _profileTextView = (TextView) findViewById(R.id.profileTextView);
    }

    private void setListeners() {
        // The store and profile clicks are handled by SuperActivity.onClick.
        _playButton.setOnClickListener(this);
        _rankingButton.setOnClickListener(this);
        findViewById(R.id.storeContainerLinearLayout).setOnClickListener(this);
        findViewById(R.id.profileContainerLinearLayout).setOnClickListener(this);
    }

    @Override
    public void refreshView() {
        // Labels are set here and not in initViews, so a change of language shows on the next
        // refresh.
        _playButton.setText(App.getLocalizedString(R.string.play));
        _rankingButton.setText(App.getLocalizedString(R.string.ranking));
        _storeTextView.setText(App.getLocalizedString(R.string.store));
        _profileTextView.setText(App.getLocalizedString(R.string.profile));

        _totalMoneyTextView.setText(GameManager.getUserTotalScore(true));
        // With infinite lives the count shows the ∞ sign. Otherwise the number is turned into a
        // string, so 3 lives puts 3 into the livesCount text.
        _livesTextView.setText(App.getLocalizedString(R.string.livesCount, LifeManager.hasInfiniteLives() ? "\u221E" : "" + LifeManager.getLives()));
    }

    @Override
    public void startGame() {
        // Takes the same path as a tap on the play button.
        doButtonStartGame(true, false, this);
    }

    @Override
    public void adDidHide() {
    }

    @Override
    public void adDidShow() {
    }

    /**
     * Gives the ad manager this activity as the one to show the full-screen ad over.
     */
    @Override
    public @NotNull
    Activity getActivityContext() {
        return this;
    }
}
