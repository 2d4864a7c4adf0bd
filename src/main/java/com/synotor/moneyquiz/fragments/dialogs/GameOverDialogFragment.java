/*
 * Ends a lost game and routes the player's choice out. onCreate plays the game-over sound and logs
 * the loss once per shown dialog, reading the shared GameManager.CurrentQuestionIndex, which
 * onCreateView reads again for the text. Play again goes through SuperActivity.doButtonStartGame.
 * That call either allows the game at once or later calls startGame through OnLifeGiven. Leave
 * dismisses the dialog and reports onEndGame. Both exits report once to the delegate from
 * setDelegate, or to an activity implementing OnGameOver.
 */
package com.synotor.moneyquiz.fragments.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.synotor.moneyquiz.R;
import com.synotor.moneyquiz.classes.App;
import com.synotor.moneyquiz.classes.SuperActivity;
import com.synotor.moneyquiz.interfaces.OnLifeGiven;
import com.synotor.moneyquiz.utils.FabricsEventManager;
import com.synotor.moneyquiz.utils.GameManager;
import com.synotor.moneyquiz.utils.MediaUtils;

/**
 * The end of a lost game: shows the question reached, then plays again or leaves. Playing again
 * needs a life; without one the out-of-lives dialog opens with this dialog as its OnLifeGiven.
 */
public class GameOverDialogFragment extends SuperDialogFragment implements OnLifeGiven {
    /**
     * Cleared after its first callback, so a second tap cannot report twice through it.
     */
    OnGameOver _delegate;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Once per game over, not again when the dialog is recreated.
        if (savedInstanceState == null) {
            MediaUtils.playGameOver();
            // The index is zero-based, so losing on the first question logs 1 and the text shows
            // the same number.
            FabricsEventManager.eventGameLost(GameManager.CurrentQuestionIndex + 1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_game_over, container, false);

        applyGradient(root);

        // Setup dialog text
        ((TextView)root.findViewById(R.id.popupTitleTextView)).setText(App.getLocalizedString(R.string.gameOver));
        ((TextView)root.findViewById(R.id.questionReachedTextView)).setText(App.getLocalizedString(R.string.questionReached, "" + (GameManager.CurrentQuestionIndex + 1)));

        // Set listeners
        root.setOnClickListener(this);
        Button playAgain = root.findViewById(R.id.playAgainButton);
        Button leave = root.findViewById(R.id.leaveButton);
        playAgain.setText(App.getLocalizedString(R.string.playAgain));
        leave.setText(App.getLocalizedString(R.string.backToHome));
        playAgain.setOnClickListener(this);
        leave.setOnClickListener(this);

        return root;
    }

    public void onClick(View v) {
        // Check selected button
        switch (v.getId()) {
            case R.id.playAgainButton: {
                doButtonPlayAgain();
            }
            break;

            case R.id.leaveButton: {
                doButtonLeave();
            }
            break;
        }
    }

    public void setDelegate(OnGameOver delegate) {
        _delegate = delegate;
    }

    private void doButtonPlayAgain() {
        // False means no life is left: the out-of-lives dialog is open and calls startGame once a
        // life is given.
        if (((SuperActivity) getActivity()).doButtonStartGame(false, false, this))
            startGame();
    }

    private void doButtonLeave() {
        MediaUtils.playClick();

        dismiss();

        if (_delegate != null) {
            _delegate.onEndGame();
            _delegate = null; // The callback is reached only once
        } else if (getActivity() != null && getActivity() instanceof OnGameOver) {
            ((OnGameOver) getActivity()).onEndGame();
        }
    }

    @Override
    public void startGame() {
        // Reached either straight from doButtonPlayAgain or from the out-of-lives dialog after a
        // life is given; in both cases this dialog closes before onPlayAgain starts the new game.
        dismiss();

        if (_delegate != null) {
            _delegate.onPlayAgain();
            _delegate = null; // The callback is reached only once
        } else if (getActivity() != null && getActivity() instanceof OnGameOver) {
            ((OnGameOver) getActivity()).onPlayAgain();
        }
    }

    public static String getNameTag() {
        return "game_over_dialog_fragment";
    }

    /**
     * onPlayAgain and onEndGame are the only two ways out of the dialog.
     */
    public interface OnGameOver {
        void onPlayAgain();
        void onEndGame();
    }
}
