/*
 * onCreate wires the two buttons and fills the labels and the won amount through refreshView. The
 * one-time effects of a win run only on the first creation. Home finishes this screen, and play
 * again tries to start a new game through SuperActivity.doButtonStartGame.
 */
package com.synotor.moneyquiz;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.synotor.moneyquiz.classes.App;
import com.synotor.moneyquiz.classes.SuperActivity;
import com.synotor.moneyquiz.utils.AchievementsManager;
import com.synotor.moneyquiz.utils.FabricsEventManager;
import com.synotor.moneyquiz.utils.GameManager;
import com.synotor.moneyquiz.utils.MediaUtils;
import com.synotor.moneyquiz.utils.Utils;

/**
 * Shown after eight right answers. PlayActivity has already ended the game and added
 * GameManager.CurrentScore to the total; this screen shows that amount.
 */
public class WonActivity extends SuperActivity {

    Button _homeButton;
    Button _playAgainButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_won);

        _homeButton = (Button) findViewById(R.id.homeButton);
        _playAgainButton = (Button) findViewById(R.id.playAgainButton);
        _homeButton.setOnClickListener(this);
        _playAgainButton.setOnClickListener(this);

        refreshView();

        // A recreated activity, for example after a rotation, has a saved state. The sound, the
        // event, the sync and the achievement check are therefore not repeated.
        if (savedInstanceState == null) {
            MediaUtils.playWinner();
            FabricsEventManager.eventGameWon(GameManager.CurrentScore);
            // The score was saved without a sync when the game ended.
            GameManager.sync();
            // Achievements of the last question and of the won game itself.
            AchievementsManager.checkAchievements(this);
        }
    }

    @Override
    public void onClick(View v) {
        // A null view would reach neither SuperActivity.onClick nor the switch.
        if (v == null) {
            return;
        }
        super.onClick(v);

        switch (v.getId()) {
            case R.id.homeButton:
                MediaUtils.playClick();
                // No new screen is opened; finishing shows whatever lies below in the back stack.
                finish();
                break;
            case R.id.playAgainButton:
                // With a life the game opens and this screen closes, so the reverse slide is skipped.
                willStartActivity = true;
                // doButtonStartGame returns false when no game starts, for example with no life
                // left. The flag is then undone, since this screen stays open.
                if (!doButtonStartGame(true, true, null))
                    willStartActivity = false;
                break;
            default:
                break;
        }
    }

    @Override
    public void refreshView() {
        ((TextView) findViewById(R.id.wonTitleTextView)).setText(App.getLocalizedString(R.string.youWon));
        ((TextView) findViewById(R.id.wonAmountTextView)).setText(Utils.normalizeScoreForDisplay("" + GameManager.CurrentScore));
        _homeButton.setText(App.getLocalizedString(R.string.backToHome));
        _playAgainButton.setText(App.getLocalizedString(R.string.playAgain));
    }
}
