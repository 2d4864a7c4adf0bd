package com.synotor.moneyquiz;

import android.app.Activity;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.synotor.moneyquiz.classes.App;
import com.synotor.moneyquiz.classes.SuperActivity;
import com.synotor.moneyquiz.fragments.dialogs.ChooseCategoryDialogFragment;
import com.synotor.moneyquiz.fragments.dialogs.ContinueDialogFragment;
import com.synotor.moneyquiz.fragments.dialogs.GameOverDialogFragment;
import com.synotor.moneyquiz.fragments.dialogs.RulesDialogFragment;
import com.synotor.moneyquiz.objects.Question;
import com.synotor.moneyquiz.utils.AchievementsManager;
import com.synotor.moneyquiz.utils.Constants;
import com.synotor.moneyquiz.utils.FabricsEventManager;
import com.synotor.moneyquiz.utils.GameManager;
import com.synotor.moneyquiz.utils.MediaUtils;
import com.synotor.moneyquiz.utils.PopUp;
import com.synotor.moneyquiz.utils.PreferencesManager;
import com.synotor.moneyquiz.utils.Utils;
import com.synotor.moneyquiz.views.game.AnswerView;
import com.synotor.moneyquiz.views.game.DragView;
import com.synotor.moneyquiz.views.game.MoneyView;
import com.synotor.moneyquiz.views.game.SuperMoneyView;
import com.synotor.moneyquiz.views.game.TipsView;
import com.synotor.wmads.WMAdManager;
import com.synotor.wmads.interfaces.IWMFullScreenAdDelegate;
import com.synotor.wmads.networks.WMSuperAd;
import com.synotor.wmanalytics.WMAnalyticsManager;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.jetbrains.annotations.NotNull;

/**
 * Acts as the delegate for its own dialogs, the full-screen ad and the achievement popups, and as
 * the touch listener of its own root view, so every step of the game's flow comes back through
 * callbacks on this activity.
 */
public class PlayActivity extends SuperActivity implements ChooseCategoryDialogFragment.OnQuestionChosen, View.OnTouchListener, ContinueDialogFragment.OnContinueChosen, GameOverDialogFragment.OnGameOver, RulesDialogFragment.RulesPopUpDelegate, IWMFullScreenAdDelegate, AchievementsManager.AchievementManagerDelegate {


    //TimerTasks
    private class CountDownTimerTask extends TimerTask {
        /**
         * Scheduled every TIME_PROGRESS_BAR_UPDATE ms on a java.util.Timer thread; each tick posts
         * its work to the UI thread, because it changes views and reads fields that the UI thread
         * also writes.
         */
        @Override
        public void run() {
            PlayActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        //Set progressBar progress/value
                        long currentTime = GameManager.getCurrentTime();
                        // currentTime is treated as milliseconds left: 30000 gives _progress 0.5,
                        // and zero or less means the time is up.
                        _progress = ((float) currentTime) / TOTAL_TIME;
                        // The ceil of (c / T) * T comes back to c, so the bar, whose max is
                        // TOTAL_TIME, is set straight to the milliseconds left: 30000 fills half
                        // of 60000.
                        _progressBar.setProgress((int) Math.ceil(((float) currentTime / TOTAL_TIME) * TOTAL_TIME));
                        // Integer division truncates, so 29999 ms shows as "29" and the label
                        // reads 0 during the final second.
                        _txt_timer.setText(currentTime / 1000 + "");
                        _txt_timer.invalidate();

                        // The half-time tip fires once per question (initQuestion resets the flag
                        // as the countdown starts) and only if money is still left in the pot.
                        if (_progress <= .5f && !_didShowTimeTip) {
                            if (_moneyView.getValue() > 0) {
                                _didShowTimeTip = true;
                                _tipsView.show(TipsView.Help.NeedToUseAllMoney);
                            }
                        }

                        if (_progress <= 0) {
                            //Time Ended
                            if (_interactionEnabled) {
                                // Clearing the flag first means any tick that still runs after
                                // this one takes the else branch and cannot call checkAnswer a
                                // second time.
                                _interactionEnabled = false;
                                //Cancel Timer
                                if (_timer != null) {
                                    try {
                                        _timer.cancel();
                                        _timer.purge();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                //Check Answer
                                if (isResumed) {
                                    // checkAnswer shows dialogs and starts delays, so it runs only
                                    // while the activity is resumed.
                                    checkAnswer();
                                } else {
                                    // Otherwise the check is deferred: onResume sees
                                    // _shouldCheckAnswers and runs it, and with _isTimeRunning
                                    // false it does not restart the countdown.
                                    _isTimeRunning = false;
                                    _shouldCheckAnswers = true;
                                }

                            } else {
                                if (_timer != null) {
                                    try {
                                        _timer.cancel();
                                        _timer.purge();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * A one-shot task; each firing can schedule the next step through dragViewIncrementWithRepeat,
     * so one press builds a chain of tasks with shorter and shorter delays.
     */
    private class LongTimerTask extends TimerTask {
        @Override
        public void run() {
            longPressTimerUpdate();
        }
    }

    //Animations
    private class AlphaAnimation extends Animation {

        final View _view;
        final boolean _isText;

        /**
         * Fades the view in from 0 to 1. For text only the alpha of the text colour changes and
         * its RGB stays, matching how the question text is made transparent in initViews and
         * startGame.
         */
        public AlphaAnimation(View view, boolean isText) {
            _view = view;
            _isText = isText;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            float alpha = interpolatedTime;
            try {
                if (_isText) {
                    TextView textView = (TextView) _view;
                    int colorText = textView.getCurrentTextColor();
                    // At interpolatedTime 0.5 the text alpha becomes (int) 127.5, so 127.
                    textView.setTextColor(Color.argb((int) (255 * alpha), Color.red(colorText), Color.green(colorText), Color.blue(colorText)));
                } else {
                    _view.setAlpha(alpha);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public boolean willChangeBounds() {
            return true;
        }
    }

    /**
     * Refills a ProgressBar from its current progress up to its max, so the countdown bar sweeps
     * back to full between questions.
     */
    private class ProgressBarResetAnimation extends Animation {

        ProgressBar _pb;
        final float _initialValue;
        public ProgressBarResetAnimation(ProgressBar pb) {
            _pb = pb;
            // The start value is captured in the constructor, so the bar must already show the old
            // value when this object is built.
            _initialValue = _pb.getProgress();
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            try {
                // Starting at 20000 of 60000, halfway through it sets 20000 + 40000 * 0.5 = 40000.
                float newValue = _initialValue + (_pb.getMax() - _initialValue) * interpolatedTime;
                _pb.setProgress((int) Math.ceil(newValue));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void setDuration(long length) {
            // Scales the duration by the part still to fill, so the fill speed stays the same: 500
            // ms at 20000 of 60000 becomes 500 * 40000 / 60000 = 333 ms, and a full bar gets 0 ms.
            // It divides by the max, so the max must be set first, as initViews does.
            long newLength = length * ((long) _pb.getMax() - (long) _pb.getProgress()) / (long) _pb.getMax();
            super.setDuration(newLength);
        }

        @Override
        public boolean willChangeBounds() {
            return true;
        }
    }

    /**
     * Slides a view on Y only, from wherever it is when built to toY; X stays as it is.
     */
    private class MoveIndicatorAnimation extends Animation {

        final View _view;
        final float _initialY;
        final float _deltaY;

        public MoveIndicatorAnimation(View view, float toY) {
            _view = view;
            // The start Y is read at construction, so a move built while an earlier one is still
            // running starts from the point reached so far.
            _initialY = _view.getY();
            _deltaY = toY - _initialY;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            try {
                _view.setY(_initialY + _deltaY * interpolatedTime);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public boolean willChangeBounds() {
            return true;
        }
    }

    /**
     * Moves a view with setX and setY, so the view really ends up at the target instead of only
     * being drawn there.
     */
    private class MoneyMoveAnimation extends Animation {

        final View _view;
        final float _initialX;
        final float _deltaX;
        final float _initialY;
        final float _deltaY;

        /**
         * Takes an explicit start, used when the start comes from window coordinates rather than
         * from the view's own X and Y.
         */
        public MoneyMoveAnimation(View view, float fromX, float fromY, float toX, float toY) {
            _view = view;
            _initialX = fromX;
            _deltaX = toX - _initialX;
            _initialY = fromY;
            _deltaY = toY - _initialY;
        }

        /**
         * Starts from the view's X and Y at the moment of construction.
         */
        public MoneyMoveAnimation(View view, float toX, float toY) {
            _view = view;
            _initialX = _view.getX();
            _deltaX = toX - _initialX;
            _initialY = _view.getY();
            _deltaY = toY - _initialY;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            try {
                _view.setX(_initialX + _deltaX * interpolatedTime);
                _view.setY(_initialY + _deltaY * interpolatedTime);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public boolean willChangeBounds() {
            return true;
        }
    }

    /*** Constants  ***/
    public static final long TOTAL_TIME = 60 * 1000;
    /**
     * Tick period in ms for the countdown task and for the bar and label it updates.
     */
    public static final long TIME_PROGRESS_BAR_UPDATE = 50;
    /**
     * Used both for the indicator move and, with 500 ms added, as the wait before the next
     * question starts.
     */
    public static final long INDICATOR_ANIMATION_DURATION = 1000;

    //Variables
    Timer _timer;
    /**
     * Its max is set to TOTAL_TIME in ms, so progress is the milliseconds left.
     */
    ProgressBar _progressBar;
    TextView _txt_timer;

    /**
     * These dialog fields can be null while a dialog is still showing, for example after the
     * activity is recreated, so the code also looks dialogs up by their fragment tag.
     */
    ChooseCategoryDialogFragment _chooseCategoryDialog;
    ContinueDialogFragment _continueDialog;
    GameOverDialogFragment _gameOverDialog;
    Question _currentQuestion;
    ArrayList<Question> _questions;
    /**
     * Holds seconds (60) after initViews and initQuestion but a 0..1 fraction once the countdown
     * ticks; only the tick's fraction is compared.
     */
    float _progress;
    /**
     * True only while a question is playable; onTouch swallows every event while it is false, and
     * quitting needs it too.
     */
    boolean _interactionEnabled = false;
    /**
     * Set when a check could not run, because the activity was paused or settings were open;
     * onResume or doOnSettingsClose runs it later.
     */
    boolean _shouldCheckAnswers = false;

    //Elements
    TextView _questionView;
    View _questionIndicator;
    AnswerView _answerView1;
    AnswerView _answerView2;
    AnswerView _answerView3;
    AnswerView _answerView4;
    MoneyView _moneyView;
    TipsView _tipsView;

    //Logic Vars
    boolean _isClicked = false;
    /**
     * Set the first time the finger leaves the pressed view, so leaving turns into a drag only
     * once per press.
     */
    boolean _hasLeftClickedView = false;
    /**
     * The answer or money view under the finger at press time, or null when no press is tracked.
     */
    SuperMoneyView _clickedView = null;
    /**
     * -1 means no pointer is tracked; only the first pointer down is followed until it is
     * released.
     */
    int _currentPointerId = -1;
    /**
     * Press time in ms; a release within 500 ms of it can count as a tap.
     */
    long _clickTime = 0;
    /**
     * Where the press began; a newly built drag view is placed here.
     */
    PointF _currentClickPoint = null;
    /**
     * Delay before the next long-press step; reset to 500 on each press and shortened by every
     * repeat.
     */
    long _longPressTimerTime = 500;
    Timer _longPressTimer = null;
    DragView _dragView = null;
    /**
     * Set once a long press on an answer starts adding money from the pot; from then on that press
     * keeps adding and does not pull money out.
     */
    boolean _addMode = false;
    /**
     * Set once money is pulled out of an answer during this press, which stops the same press from
     * switching to add mode.
     */
    boolean _hasAdded = false;

    //Rules
    boolean _isWaitingForRules = false;

    //Tip
    boolean _didShowTimeTip = false;

    /**
     * True while a question's countdown should run; onPause and onResume stop and restart the
     * timer only when it is set.
     */
    boolean _isTimeRunning = false;


    /**
     * These flags hold a navigation that arrived while the activity was not resumed, to be done in
     * onResume.
     */
    boolean _goToGameOver = false;
    boolean _goToContinue = false;



    //Animation Vars
    ImageView _animationImageView;




    /**
     * Views are set up before startGame, because startGame writes into them and may already show a
     * dialog.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game);

        initViews();



        _questions = new ArrayList<>();

        // true asks for the category dialog, unless this is the first game ever and the rules show
        // first.
        startGame(true);

    }

    /**
     * Called by the category dialog with the picked question; the dialog is closed here and the
     * round starts.
     */
    @Override
    public void onQuestionChosen(Question question) {
        // The field may be null, for example after recreation, so the dialog is found by its tag
        // and dismissed.
        if (_chooseCategoryDialog == null) {
            try {
                Fragment frag = getFragmentManager().findFragmentByTag(ChooseCategoryDialogFragment.getNameTag());
                if (frag != null) {
                    _chooseCategoryDialog = (ChooseCategoryDialogFragment) frag;
                    _chooseCategoryDialog.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Cleared so presentCategoryDialog and onBackPressed no longer treat a category dialog as
        // open.
        _chooseCategoryDialog = null;
        _currentQuestion = question;
        // Keeps every question shown in this game; onPlayAgain starts a new list.
        _questions.add(_currentQuestion);
        initQuestion();
    }

    @Override
    public void onQuestionLoadError() {
        // A question that fails to load closes the screen.
        finish();
    }

    @Override
    public void onResume() {
        // Deferred steps replay in a fixed order: navigation first, then a pending answer check,
        // then the countdown restart if a question is still running.
        super.onResume();
        if (_goToGameOver) {
            _goToGameOver = false;
            goToGameOver();
        } else if (_goToContinue) {
            _goToContinue = false;
            goToContinue();
        }
        if (_shouldCheckAnswers) {
            _shouldCheckAnswers = false;
            checkAnswer();
        }
        if (_isTimeRunning) {
            // onPause's cancelTimer sets the field to null, so a new Timer is made here; the ticks
            // read GameManager's time afresh.
            if (_timer == null) {
                //Init timer
                _timer = new Timer();
                _timer.schedule(new CountDownTimerTask(), TIME_PROGRESS_BAR_UPDATE, TIME_PROGRESS_BAR_UPDATE);
            }
            MediaUtils.playMusic();
        }


    }

    @Override
    public void onPause() {
        super.onPause();
        // Only a running question owns the music and the timer; between questions there is nothing
        // to stop here.
        if (_isTimeRunning) {
            MediaUtils.stopMusic();
            cancelTimer();
        }
    }

    /**
     * After cancel the Timer cannot be used again, so the field is set to null; onResume uses that
     * null to know it must make a new one.
     */
    private void cancelTimer() {
        if (_timer != null) {
            try {
                _timer.cancel();
                _timer.purge();
            } catch (Exception e) {
                e.printStackTrace();
            }
            _timer = null;
        }
    }

    @Override
    public void onDestroy() {
        // The Timer thread must stop with the activity, or its ticks would go on posting to a dead
        // screen.
        cancelTimer();
        super.onDestroy();
    }

    @Override
    public void startActivity(Intent intent) {
        // Every activity start, including the jump to WonActivity, stops the countdown first.
        cancelTimer();
        super.startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // The overload with false is a SuperActivity method; the rest decides whether back acts as
        // quitting.
        super.onBackPressed(false);
        // While any game dialog is open, back does nothing here. A dialog found by tag is stored
        // in its field, so the next back press takes the quick return.
        if (_chooseCategoryDialog != null) {
            return;
        }
        Fragment frag = getFragmentManager().findFragmentByTag(ChooseCategoryDialogFragment.getNameTag());
        if (frag != null) {
            _chooseCategoryDialog = (ChooseCategoryDialogFragment) frag;
            return;
        }

        if (_continueDialog != null) {
            return;
        }
        frag = getFragmentManager().findFragmentByTag(ContinueDialogFragment.getNameTag());
        if (frag != null) {
            _continueDialog = (ContinueDialogFragment) frag;
            return;
        }

        if (_gameOverDialog == null) {
            frag = getFragmentManager().findFragmentByTag(GameOverDialogFragment.getNameTag());
            if (frag != null) {
                _gameOverDialog = (GameOverDialogFragment) frag;
                return;
            }
        }


        // With no dialog open, back asks for the same quit confirmation as the quit button.
        doButtonQuitGame();
    }





    @Override
    public void onClick(View v) {
        // A null view is ignored before SuperActivity sees it.
        if (v == null) {
            return;
        }
        super.onClick(v);
        switch (v.getId()) {
            // The quit container is the only id handled here; other ids are left to SuperActivity.
            case R.id.quitTheGameContainerLinearLayout:
                MediaUtils.playClick();
                doButtonQuitGame();
                break;
        }
    }

    private void doButtonQuitGame() {
        // Quitting is offered only during a playable question or while settings are open.
        if (!(_interactionEnabled || isSettingsOpen)) {
            return;
        }
        //Quit pressed
        PopUp.showAlertDialog2Buttons(this, R.string.quitTheGameConfirmation, R.string.quit, R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MediaUtils.playClick();
                dialog.dismiss();
                // Checked again on confirm, since the question may have ended while the dialog was
                // open; if so the confirm only closes the dialog.
                if (_interactionEnabled) {

                    try {
                        if (_timer != null) {
                            _timer.cancel();
                            _timer.purge();
                        }
                        _timer = null;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    //Send Event Analytics to wmanalytics
                    WMAnalyticsManager.Companion.sendEvent("Quit Game", "Level: " + (GameManager.CurrentQuestionIndex + 1), "-");

                    //Send Event to fabrics
                    FabricsEventManager.eventGameQuit(GameManager.CurrentScore, GameManager.CurrentQuestionIndex + 1);

                    // An ad is flagged only when the player quits on the third question or later,
                    // since the index starts at 0.
                    App.shouldShowAd = (GameManager.CurrentQuestionIndex >= 2);

                    //Save score for you got wrong
                    GameManager.didAnswerQuestion(_currentQuestion, false);
                    // The current question is recorded as wrong just before this, so quitting ends
                    // the game as a loss.
                    GameManager.endGame(false);
                    App.didQuitGame = true;

                    // false tells SuperActivity that this finish is not a move to another
                    // activity.
                    willStartActivity = false;
                    finish();
                }
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //Cancel pressed
                MediaUtils.playClick();
                dialog.dismiss();
            }
        });
    }

    private void initViews() {


        // Only the label and the bar are set here; the countdown itself starts in initQuestion.
        _txt_timer = (TextView) findViewById(R.id.timerTextView);
        _progressBar = (ProgressBar) findViewById(R.id.timerProgressBar);
        //Init progress
        _progress = TOTAL_TIME / 1000;
        // _progress is 60 seconds at this point, and the label shows it as "60".
        _txt_timer.setText((int) _progress + "");
        // The bar works in milliseconds, so the max is 60000.
        _progressBar.setMax((int) (TOTAL_TIME));


        _questionView = (TextView) findViewById(R.id.questionTextView);
        _answerView1 = (AnswerView) findViewById(R.id.answerAContainerLinerLayout);
        _answerView2 = (AnswerView) findViewById(R.id.answerBContainerLinerLayout);
        _answerView3 = (AnswerView) findViewById(R.id.answerCContainerLinerLayout);
        _answerView4 = (AnswerView) findViewById(R.id.answerDContainerLinerLayout);
        _moneyView = (MoneyView) findViewById(R.id.moneyContailerLinearLayout);
        _tipsView = (TipsView) findViewById(R.id.tipsTableRow);

        // An overlay image on the content frame, used by checkAnswer to fly the won money to the
        // pot; it starts transparent and takes no clicks or focus, so it never blocks touches.
        _animationImageView = new ImageView(this);
        _animationImageView.setAlpha(0.0f);
        _animationImageView.setClickable(false);
        _animationImageView.setFocusable(false);
        _animationImageView.setFocusableInTouchMode(false);
        ((ViewGroup) findViewById(android.R.id.content)).addView(_animationImageView);

        //Init View Configs Programatically
        _answerView1.initConfig(false);
        // Each game view is given this activity; initConfig(false) is called on all five before
        // use.
        _answerView2.initConfig(false);
        _answerView3.initConfig(false);
        _answerView4.initConfig(false);
        _moneyView.initConfig(false);

        _answerView1.setActivity(this);
        _answerView2.setActivity(this);
        _answerView3.setActivity(this);
        _answerView4.setActivity(this);
        _moneyView.setActivity(this);

        // TipsView builds its own children before any tip is shown.
        _tipsView.initViews();


        //Indicator
        _questionIndicator = findViewById(R.id.questionIndicatorView);
        // Hidden until the first layout gives the number views a size and place.
        _questionIndicator.setVisibility(View.INVISIBLE);

        //Question View
        _answerView1.getTextView().setAlpha(0.0f);
        // Answer texts start invisible and are faded in by initQuestion.
        _answerView2.getTextView().setAlpha(0.0f);
        _answerView3.getTextView().setAlpha(0.0f);
        _answerView4.getTextView().setAlpha(0.0f);
        // The question text is made transparent through its colour alpha, the same channel
        // AlphaAnimation's text mode fades back in.
        int colorText = _questionView.getCurrentTextColor();
        int color = Color.argb(0, Color.red(colorText), Color.green(colorText), Color.blue(colorText));
        _questionView.setTextColor(color);


        //Indicator Position
        getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed on its first call, so placing the indicator runs once, after layout has
                // given sizes.
                getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // Sizes and coordinates are zero before layout, so the indicator is placed only
                // here.
                setIndicatorOnInitialPosition();
            }
        });


        //Center the answers row
        {
            // After the first layout the answer row is set to wrap its content and centred
            // horizontally.
            View tableRow = findViewById(R.id.answersTableRow);
            tableRow.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    View tableRow = findViewById(R.id.answersTableRow);
                    // Removed before changing the layout params, because setLayoutParams starts
                    // another layout pass.
                    tableRow.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)tableRow.getLayoutParams();
                    params.width = LinearLayout.LayoutParams.WRAP_CONTENT;
                    params.gravity = Gravity.CENTER_HORIZONTAL;
                    tableRow.setLayoutParams(params);
                }
            });
        }

        // All game touches arrive here; the answer and money views are found by hit-testing
        // coordinates in onTouch rather than by their own listeners.
        getWindow().getDecorView().getRootView().setOnTouchListener(this);

    }



    /**
     * Covers the first question number with the indicator; the number view's X and Y are relative
     * to its parent, so the parent's offset is added to place the indicator in the same frame.
     */
    private void setIndicatorOnInitialPosition() {


        View firstNumberView = findViewById(R.id.questionNumber1TextView);
        View parentView = findViewById(R.id.questionNumberLinerLayout);

        //Indicator
        _questionIndicator.getLayoutParams().width = firstNumberView.getWidth();
        _questionIndicator.getLayoutParams().height = firstNumberView.getHeight();
        _questionIndicator.setLayoutParams(_questionIndicator.getLayoutParams());
        _questionIndicator.setX(firstNumberView.getX() + parentView.getX());
        _questionIndicator.setY(firstNumberView.getY() + parentView.getY());
        _questionIndicator.setVisibility(View.VISIBLE);

    }



    //Game Flow

    private void startGame(boolean showCategory) {
        //Init Views (and other repeatable stuff)
        _answerView1.setSoundActive(false);
        // Sounds stay off while the views are reset, and are switched back on only when
        // initQuestion launches the countdown.
        _answerView2.setSoundActive(false);
        _answerView3.setSoundActive(false);
        _answerView4.setSoundActive(false);
        _moneyView.setSoundActive(false);
        _answerView1.setNormal();
        _answerView2.setNormal();
        _answerView3.setNormal();
        _answerView4.setNormal();

        // Texts and bets are cleared, so nothing from the last question shows behind the category
        // dialog.
        _questionView.setText("");
        _answerView1.setAnswer("");
        _answerView2.setAnswer("");
        _answerView3.setAnswer("");
        _answerView4.setAnswer("");

        _answerView1.setValue(0);
        _answerView2.setValue(0);
        _answerView3.setValue(0);
        _answerView4.setValue(0);
        // The answer texts are made invisible again, so initQuestion's fade-in starts from
        // nothing.
        _answerView1.getTextView().setAlpha(0.0f);
        _answerView2.getTextView().setAlpha(0.0f);
        _answerView3.getTextView().setAlpha(0.0f);
        _answerView4.getTextView().setAlpha(0.0f);
        // Alpha is set to 0 but the RGB is kept, so AlphaAnimation can fade the same colour back
        // in.
        int colorText = _questionView.getCurrentTextColor();
        int color = Color.argb(0, Color.red(colorText), Color.green(colorText), Color.blue(colorText));
        _questionView.setTextColor(color);

        // The pot starts at the current score: after a correct answer this is the money that was
        // kept.
        _moneyView.setValue(GameManager.CurrentScore);

        // On the first game ever the rules show once; the flag is saved at once, and
        // onRulesPopUpClose calls startGame again, which then takes the normal branch.
        if ((Boolean) PreferencesManager.getSavedValue("preferences_general_first_game", true)) {
            //Show Rules
            PreferencesManager.saveValue("preferences_general_first_game", false);
            _isWaitingForRules = true;
            RulesDialogFragment dialog = new RulesDialogFragment();
            dialog.setDelegate(this);
            dialog.show(getFragmentManager(), RulesDialogFragment.getNameTag());
        } else {
            //Choose Question
            if (showCategory) {
                // showCategory false reuses _currentQuestion and goes straight to initQuestion;
                // every call shown here passes true.
                presentCategoryDialog();
            } else {
                initQuestion();
            }
        }
    }

    /**
     * If a category dialog already exists (in the field or by its tag), it is dismissed and a new
     * one is shown 100 ms later; otherwise a new one is shown right away.
     */
    private void presentCategoryDialog() {
        if (_chooseCategoryDialog == null) {
            try {
                Fragment frag = getFragmentManager().findFragmentByTag(ChooseCategoryDialogFragment.getNameTag());
                if (frag != null) {
                    _chooseCategoryDialog = (ChooseCategoryDialogFragment) frag;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (_chooseCategoryDialog != null) {
            try {
                // Dismiss can throw when the fragment state is already saved; the error is logged
                // and the new dialog is still posted.
                _chooseCategoryDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    _chooseCategoryDialog = new ChooseCategoryDialogFragment();
                    _chooseCategoryDialog.setDelegate(PlayActivity.this);
                    _chooseCategoryDialog.show(getFragmentManager(), ChooseCategoryDialogFragment.getNameTag());
                }
            }, 100);
        } else {
            _chooseCategoryDialog = new ChooseCategoryDialogFragment();
            _chooseCategoryDialog.setDelegate(PlayActivity.this);
            _chooseCategoryDialog.show(getFragmentManager(), ChooseCategoryDialogFragment.getNameTag());
        }
    }

    /**
     * Needs _currentQuestion to be set; GameManager.getNumberOfAnswers decides how many answers
     * are drawn, and views past that count are made inactive.
     */
    private void initQuestion() {

        // Answers fill the views in order, so with three answers the fourth view is the one made
        // inactive.
        ArrayList<String> answers = _currentQuestion.getAnswers(GameManager.getNumberOfAnswers());


        //Text
        _questionView.setText(_currentQuestion.questionText());
        AnswerView[] views = new AnswerView[]{_answerView1, _answerView2, _answerView3, _answerView4};
        int answerIndex = 0;
        // Values are cleared on all four views, including inactive ones, so no old bet survives.
        for (AnswerView view : views) {
            view.setValue(0);
            if (answerIndex < answers.size()) {
                view.setAnswer(answers.get(answerIndex));
                view.setActive(true);
                answerIndex += 1;
            } else {
                view.setActive(false);
            }
        }


        //Reset Time
        _progress = TOTAL_TIME / 1000f;
        // The label shows "60" at once, while the bar refills through the animation below.
        _txt_timer.setText((int) _progress + "");
        // The bar is filled back from wherever the last question stopped; with the scaling in
        // setDuration an empty bar takes the full 500 ms.
        ProgressBarResetAnimation progAnimation = new ProgressBarResetAnimation(_progressBar);
        progAnimation.setDuration(500);
        _progressBar.startAnimation(progAnimation);
        // The music starts now, although the countdown only starts once the fade-ins end.
        MediaUtils.playMusic();


        // initialDelay adds up the fade-in schedule. With four answers the question fades at 250
        // ms, the answers at 1250, 1500, 1750 and 2000 ms, and the countdown starts at 2500 ms;
        // with three answers it starts at 2250 ms.
        long initialDelay = 0;

        //Question Shows

        {
            AlphaAnimation animation = new AlphaAnimation(_questionView, true);
            animation.setDuration(500);
            animation.setInterpolator(new AccelerateInterpolator());
            // initialDelay becomes 1000 and the question starts 250 ms in.
            animation.setStartOffset((initialDelay += 1000) - 750);
            _questionView.startAnimation(animation);
        }
        //Answers Show
        {
            int shownCount = 0;
            for (AnswerView view : views) {
                // The first answers.size() views are the ones holding answers, so counting views
                // here fades in the same ones initQuestion filled.
                if (shownCount < answers.size()) {
                    AlphaAnimation animation = new AlphaAnimation(view.getTextView(), false);
                    animation.setDuration(500);
                    animation.setInterpolator(new AccelerateInterpolator());
                    animation.setStartOffset(initialDelay += 250);
                    view.startAnimation(animation);
                    shownCount += 1;
                }
            }
            // 500 more ms lets the last 500 ms fade end before play starts.
            if (shownCount > 0) {
                initialDelay += 500;
            }
        }

        //Init Timer Launch
        new Handler().postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        // This runs on the main Handler; the Timer's ticks then post their work
                        // back to the UI thread.
                        _timer = new Timer();
                        _timer.schedule(new CountDownTimerTask(), TIME_PROGRESS_BAR_UPDATE, TIME_PROGRESS_BAR_UPDATE);

                        System.gc();

                        // GameManager.initTimer runs at the same moment the ticks start;
                        // CountDownTimerTask reads its time through getCurrentTime.
                        GameManager.initTimer();
                        _didShowTimeTip = false;

                        _answerView1.setSoundActive(true);
                        _answerView2.setSoundActive(true);
                        _answerView3.setSoundActive(true);
                        _answerView4.setSoundActive(true);
                        _moneyView.setSoundActive(true);
                        // Touches and the time-running flag turn on only now, so taps during the
                        // fade-in are swallowed by onTouch.
                        _interactionEnabled = true;
                        _isTimeRunning = true;
                    }
                },
                initialDelay
        );



        //Check Tips
        if ((long) PreferencesManager.getSavedValue("preferences_stats_games_total", 0l) <= 5) {
            //Only show tips while few games were played
            if (GameManager.CurrentQuestionIndex == 0) {
                //Show Tip
                _tipsView.show(TipsView.Help.ClickToAddMoney);
            } else if (GameManager.CurrentQuestionIndex == 1) {
                //Show Tip
                _tipsView.show(TipsView.Help.LongPressToGrabMoney);
            }
        }

    }



    /**
     * Called by SuperActivity when settings close; a check held back by checkAnswer runs now.
     */
    @Override
    protected void doOnSettingsClose() {
        if (_shouldCheckAnswers) {
            _shouldCheckAnswers = false;
            checkAnswer();
        }
    }

    private void checkAnswer() {
        // Cleared first, so a pause from now on does not restart the countdown in onResume.
        _isTimeRunning = false;
        if (_timer != null) {
            try {
                _timer.cancel();
                _timer.purge();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // With settings open the check waits: the clock is already stopped, and doOnSettingsClose
        // runs it again.
        if (isSettingsOpen) {
            _shouldCheckAnswers = true;
            return;
        }

        // Touches are cut off before the result is worked out, so no bet can change once the check
        // has begun.
        _interactionEnabled = false;
        MediaUtils.stopMusic();
        // Any open popup is closed before the result shows.
        PopUp.closePopUps();

        _shouldCheckAnswers = false;

        // A press still held ends here: its long-press steps stop, and onTouch now swallows its
        // release.
        if (_longPressTimer != null) {
            _longPressTimer.cancel();
            _longPressTimer = null;
        }
        _clickedView = null;
        _isClicked = false;
        _currentPointerId = -1;

        // Money still hanging in a drag view flies back to where it came from, with no tip, before
        // the result is read 500 ms later; the flight takes 300 ms.
        if (_dragView != null) {
            sendMoneyBackWithHelp(false);
        }

        // Sounds are muted, so the value changes made by setWrong, setCorrect and setValue below
        // play nothing.
        _answerView1.setSoundActive(false);
        _answerView2.setSoundActive(false);
        _answerView3.setSoundActive(false);
        _answerView4.setSoundActive(false);
        _moneyView.setSoundActive(false);

        //Delay for animations
        new Handler().postDelayed(new Runnable() {
            // Runs 500 ms after the check starts, once any send-back flight has landed and its
            // value is back on its origin view.
            @Override
            public void run() {
                AnswerView correctView = null;

                AnswerView[] views = {_answerView1, _answerView2, _answerView3, _answerView4};
                // The pot is always marked wrong: money not placed on an answer is lost.
                _moneyView.setWrong();


                boolean didAnswerCorrectly = false;
                boolean didFallingPlay = false;
                // A view wins only if it is active, correct and has money; its value becomes the
                // new score. For example, 200000 on the correct answer and 100000 on a wrong one
                // leaves a score of 200000. A correct answer with no money is still shown as
                // correct, but it does not win.
                for (AnswerView view : views) {
                    if (view.isActive() && view.getValue() > 0 && _currentQuestion.isAnswerCorrect(view.getAnswer())) {
                        didAnswerCorrectly = true;
                        GameManager.CurrentScore = view.getValue();
                        view.setCorrect();
                        correctView = view;
                    } else {
                        if (view.isActive()) {
                            if (_currentQuestion.isAnswerCorrect(view.getAnswer())) {
                                view.setCorrect();
                            } else {
                                //Not correct
                                if (!didFallingPlay) {
                                    if (view.getValue() > 0) {
                                        //Has money bet - play falling sound
                                        didFallingPlay = true;
                                        // The falling sound plays at most once per check, for the
                                        // first wrong answer that has money on it.
                                        MediaUtils.playFallingMoney();
                                    }
                                }
                                view.setWrong();
                            }
                        } else {
                            // Inactive answers are zeroed so they show no value.
                            view.setValue(0);
                        }
                    }
                }

                //Update Game Manager
                GameManager.didAnswerQuestion(_currentQuestion, didAnswerCorrectly);

                // A win flies the correct answer's money image to the pot 1500 ms from here, then
                // moves on at 3000 ms.
                if (didAnswerCorrectly) {
                    //Animate the bet money of the correct answer to the result

                    //Values for animation
                    final ImageView imageView = correctView.getMoneyImageView();
                    // The overlay copies the money image's size, place and picture in window
                    // coordinates, so the flight starts exactly over the bet.
                    int[] origin = new int[2];
                    imageView.getLocationInWindow(origin);

                    _animationImageView.getLayoutParams().width = imageView.getWidth();
                    _animationImageView.getLayoutParams().height = imageView.getHeight();
                    _animationImageView.setLayoutParams(_animationImageView.getLayoutParams());
                    _animationImageView.setX(origin[0]);
                    _animationImageView.setY(origin[1]);
                    _animationImageView.setScaleType(imageView.getScaleType());
                    _animationImageView.setImageDrawable(correctView.getCurrentImage());

                    // Made visible only after it is placed over the image, so it never shows at
                    // the old spot.
                    _animationImageView.setAlpha(1.0f);

                    final AnswerView finalCorrectAnswer = correctView;

                    // One Handler times both steps: the money flight at 1500 ms and the next step
                    // at 3000 ms.
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The pot's position is read when the flight starts, so it uses the
                            // layout as it is then.
                            int[] destination = new int[2];
                            _moneyView.getMoneyImageView().getLocationInWindow(destination);

                            // The value is captured before the view is set to 0; the pot receives
                            // it when the flight lands.
                            final long wonValue = finalCorrectAnswer.getValue();
                            finalCorrectAnswer.setValue(0);
                            // This constructor starts from the overlay's own X and Y, which were
                            // set to the answer image's window position.
                            MoneyMoveAnimation animation = new MoneyMoveAnimation(_animationImageView, destination[0], destination[1]);
                            animation.setDuration(500);
                            animation.setInterpolator(new AccelerateDecelerateInterpolator());
                            animation.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {

                                    // The bet sound plays as the flight starts.
                                    MediaUtils.playBet();

                                    // Landing is timed from the start plus the animation's
                                    // duration (500 ms), not from onAnimationEnd: the pot takes
                                    // the value, and the overlay is hidden and moved back to 0,0.
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    _moneyView.setValue(wonValue);
                                                    _animationImageView.setAlpha(0.0f);
                                                    _animationImageView.setX(0.0f);
                                                    _animationImageView.setY(0.0f);
                                                }
                                            });
                                        }
                                    }, animation.getDuration());
                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {

                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }
                            });
                            _animationImageView.startAnimation(animation);

                        }
                    }, 1500);

                    //Delay for next

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The question index advances only on a correct answer.
                            GameManager.CurrentQuestionIndex++;

                            boolean gameFinished = false;
                            // Reaching NUMBER_OF_QUESTIONS correct answers wins the game.
                            if (GameManager.CurrentQuestionIndex >= Constants.NUMBER_OF_QUESTIONS) {
                                gameFinished = true;
                            }

                            if (gameFinished) {


                                GameManager.endGame(false, true);
                                // The startActivity override cancels the timer before WonActivity
                                // starts.
                                startActivity(new Intent(PlayActivity.this, WonActivity.class));
                                // true tells SuperActivity that this finish is a move to another
                                // activity.
                                willStartActivity = true;
                                finish();
                            } else {
                                // Otherwise the indicator slides on, and the next question starts
                                // from moveIndicatorToNext.
                                moveIndicatorToNext();
                            }

                        }
                    }, 3000);

                } else {
                    //Game Over

                    //Delay for animations
                    new Handler().postDelayed(new Runnable() {
                        // Runs 3000 ms after the result shows, so the wrong and correct markings
                        // can be seen first.
                        @Override
                        public void run() {
                            // Continue is offered only from the fourth question on (index above 2)
                            // and when GameManager still allows it; otherwise the game ends as if
                            // continue was refused.
                            if (GameManager.CurrentQuestionIndex > 2 && GameManager.canUseContinue()) {
                                // When paused, the continue dialog waits for onResume.
                                if (isResumed) {
                                    goToContinue();
                                } else {
                                    _goToContinue = true;
                                }

                            } else {
                                onNotContinueChosen();
                            }
                        }
                    }, 3000);
                }
            }
        }, 500);

    }

    /**
     * Flies the drag view back to its origin in 300 ms, then returns its value there, removes it
     * from the root view and clears _dragView; with help set, the one-empty tip shows afterwards.
     */
    private synchronized void sendMoneyBackWithHelp(final boolean help) {
        try {
            if (_dragView != null && _dragView.getOriginView() != null) {
                // A local copy is kept because _dragView is cleared inside the runnable, and
                // another drag could replace the field before it runs.
                final DragView dragView = _dragView;
                doDragViewAnimationWithRunnable(_dragView, _dragView.getOriginView(), 300, new Runnable() {
                    @Override
                    public void run() {
                        try {
                            dragView.getOriginView().updateValue(dragView.getValue());
                            ((ViewGroup) PlayActivity.this.getWindow().getDecorView().getRootView()).removeView(dragView);
                            _dragView = null;
                            if (help) {
                                _tipsView.show(TipsView.Help.NeedToLeaveOneEmpty);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void moveIndicatorToNext() {
        // The target number view is looked up by resource name from the new index: index 3 gives
        // questionNumber4TextView. Its Y plus the parent's Y is the target, as in
        // setIndicatorOnInitialPosition.
        MoveIndicatorAnimation animation = new MoveIndicatorAnimation(_questionIndicator, findViewById(getResources().getIdentifier("questionNumber" + (GameManager.CurrentQuestionIndex + 1) + "TextView", "id", getPackageName())).getY() + findViewById(R.id.questionNumberLinerLayout).getY());
        animation.setDuration(INDICATOR_ANIMATION_DURATION);
        animation.setInterpolator(new BounceInterpolator());
        // The bounce makes the indicator land past the target and settle on it.
        _questionIndicator.startAnimation(animation);

        //Delay the next
        new Handler().postDelayed(new Runnable() {
            // Waits the indicator's 1000 ms plus 500 ms before the next question.
            @Override
            public void run() {
                try {
                    //Check Achievements
                    AchievementsManager.setDelegate(PlayActivity.this);
                    // When achievement popups show, the next question waits for
                    // onAchievementManagerAllPopUpsClosed, which calls startGame; otherwise it
                    // starts here.
                    if (!AchievementsManager.checkAchievementsForQuestionCategory(PlayActivity.this, _currentQuestion.category())) {
                        //No Achievements
                        startGame(true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, INDICATOR_ANIMATION_DURATION + 500);
    }

    /**
     * Runs on the long-press Timer's thread; a press that ended has set _longPressTimer to null,
     * and then this step is skipped.
     */
    private void longPressTimerUpdate() {
        if (_longPressTimer != null) {
            try {
                dragViewIncrementWithRepeat(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Moves one 50000 step and, when repeat is set, schedules the next step with a shorter delay.
     * The work itself is posted to the UI thread, so the lock only covers the post.
     */
    private synchronized void dragViewIncrementWithRepeat(final boolean repeat) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.e("Touches","Drag init (Repeat: "+(repeat ? "True" : "False")+")");
                    // The press may have ended, or checkAnswer may have cleared it, between the
                    // timer firing and this runnable running.
                    if (_clickedView == null) {
                        return;
                    }
                    SuperMoneyView view = _clickedView;
                    if (view instanceof AnswerView) {
                        Log.e("Touches","Drag answer");
                        // An answer with money, pressed in pull mode: 50000 moves from the answer
                        // into the drag view, which is built on the first step.
                        if (view.getValue() > 0 && !_addMode) {
                            Log.e("Touches","Drag answer - if");
                            _hasAdded = true;
                            buildDragView(view);
                            view.updateValue(-50000L);
                            _dragView.updateValue(50000L);
                            if (repeat) {
                                // Each repeat cuts the delay by a sixth using integer steps: 500,
                                // 417, 348 ms and so on.
                                _longPressTimerTime = _longPressTimerTime - _longPressTimerTime / 6;
                                // Every repeat schedules one new one-shot task on a new Timer, and
                                // that Timer is stored where touch end and touchesMoved can cancel
                                // it.
                                _longPressTimer = new Timer();
                                _longPressTimer.schedule(new LongTimerTask(), _longPressTimerTime);
                            }
                        } else if (!_hasAdded) {
                            Log.e("Touches","Drag answer - else if");
                            _addMode = true;
                            // canAddMoneyToQuestion takes 50000 from the pot when it returns true,
                            // so the answer gains what the pot lost; when it returns false the
                            // chain stops.
                            if (canAddMoneyToQuestion((AnswerView) view)) {
                                Log.e("Touches","Drag answer - add money");
                                view.updateValue(50000L);
                                if (repeat) {
                                    // Adding speeds up faster, by a third per step: 500, 334, 223
                                    // ms.
                                    _longPressTimerTime = _longPressTimerTime - _longPressTimerTime / 3;
                                    _longPressTimer = new Timer();
                                    _longPressTimer.schedule(new LongTimerTask(), _longPressTimerTime);
                                }
                            }
                        }
                    } else if (_clickedView instanceof MoneyView) {
                        // Pressing the pot pulls 50000 at a time into a drag view while money is
                        // left.
                        Log.e("Touches","Drag money");
                        if (_moneyView.getValue() > 0) {
                            Log.e("Touches","Drag money - if");
                            buildDragView(view);
                            _moneyView.updateValue(-50000L);
                            _dragView.updateValue(50000L);
                            if (repeat) {
                                // Pulling from the pot speeds up by an eighth per step: 500, 438,
                                // 384 ms.
                                _longPressTimerTime = _longPressTimerTime - _longPressTimerTime / 8;
                                _longPressTimer = new Timer();
                                _longPressTimer.schedule(new LongTimerTask(), _longPressTimerTime);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Log.e("Touches","Drag end" + "f");
            }
        });
    }

    /**
     * Builds the drag view only if none exists, so every step of one press feeds the same view.
     * Its origin is the first view money came from, and it appears where the press began.
     */
    private synchronized void buildDragView(SuperMoneyView view) {
        if (_dragView == null) {
            _dragView = (DragView) getLayoutInflater().inflate(R.layout.item_drag_view, (ViewGroup) getWindow().getDecorView().getRootView(), false);
            _dragView.initConfig();
            _dragView.setOriginView(view);
            _dragView.moveToPoint(_currentClickPoint);
            ((ViewGroup) getWindow().getDecorView().getRootView()).addView(_dragView);
        }
    }


    /**
     * Starts tracking a press only when none is active and it lands on an answer or on the pot's
     * image or value text; any other press is ignored.
     */
    private synchronized boolean touchesBegan(MotionEvent event) {

        if (!_isClicked) {

            int index = event.getActionIndex();

            // Coordinates are relative to the root view the listener sits on, and the hit tests
            // use the same points.
            PointF point = new PointF(event.getX(index), event.getY(index));

            if (isEventInAnswerView(point)) {
                _isClicked = true;
                _clickedView = getAnswerView(point);
            } else if (isEventInMoneyView(point)) {
                _isClicked = true;
                _clickedView = _moneyView;
                // The bet button only shows a pressed look here; submitting happens on release in
                // touchesEnded.
                if (isEventInMoneyViewBetButton(point)) {
                    if (_moneyView.getBetButton().getVisibility() == View.VISIBLE) {
                        _moneyView.getBetButton().setPressed(true);
                    }
                }
            }

            // A new press clears any leftover long-press chain and the mode flags, then arms the
            // first long-press step at 500 ms.
            if (_isClicked) {
                if (_longPressTimer != null) {
                    try {
                        _longPressTimer.cancel();
                        _longPressTimer.purge();
                        _longPressTimer = null;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                _clickTime = System.currentTimeMillis();
                _currentClickPoint = point;

                _hasLeftClickedView = false;

                _addMode = false;
                _hasAdded = false;

                _longPressTimerTime = 500;
                _longPressTimer = new Timer();
                _longPressTimer.schedule(new LongTimerTask(), _longPressTimerTime);
                // Returning true keeps the move and release events of this press coming to the
                // listener.
                return true;
            }

        }

        return false;
    }

    private synchronized boolean touchesMoved(MotionEvent event) {


        if (_isClicked) {

            // The point comes from the event's action index, which for ACTION_MOVE is the first
            // pointer.
            int index = event.getActionIndex();

            PointF point = new PointF(event.getX(index), event.getY(index));

            SuperMoneyView movedToView = null;

            // From an answer, moving onto any other answer, or off all answers, counts as leaving;
            // from the pot, only leaving its image and value text counts.
            if (_clickedView instanceof AnswerView) {
                movedToView = getAnswerView(point);
            } else if (_clickedView instanceof MoneyView) {
                if (isEventInMoneyView(point)) {
                    movedToView = _moneyView;
                }
            }
            // The first time the finger leaves, the long press stops and one step runs without
            // repeat; dragging out of a funded answer or the pot lifts 50000 into a drag view
            // right away.
            if (!_hasLeftClickedView && (movedToView == null || !_clickedView.equals(movedToView))) {
                //Exited view
                Log.e("Touches", "Left view");
                _hasLeftClickedView = true;

                if (_longPressTimer != null) {
                    try {
                        _longPressTimer.cancel();
                        _longPressTimer.purge();
                        _longPressTimer = null;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                dragViewIncrementWithRepeat(false);
                if (_moneyView.equals(_clickedView)) {
                    _moneyView.getBetButton().setPressed(false);
                }
            }

            // The drag view follows the finger on every move once it exists.
            if (_dragView != null) {
                _dragView.moveToPoint(point);
            }

        }

        return false;
    }

    private synchronized boolean touchesEnded(MotionEvent event) {

        // Only an active press does a tap or a drop; the field reset at the end runs on every
        // release.
        if (_isClicked) {
            //Cancel Timer
            if (_longPressTimer != null) {
                try {
                    _longPressTimer.cancel();
                    _longPressTimer.purge();
                    _longPressTimer = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The drop or tap is judged by where the finger is released, not where it was pressed.
            int index = event.getActionIndex();

            PointF point = new PointF(event.getX(index), event.getY(index));

            // A tap is a release within 500 ms that is either on an answer with no drag view, or
            // on the pot when the pot is empty and the press began on it.
            if (System.currentTimeMillis() - _clickTime < 500 && ((isEventInAnswerView(point) && _dragView == null) || (isEventInMoneyView(point) && _moneyView.getValue() == 0 && _clickedView.equals(_moneyView)))) {
                //Do simple click event
                if (isEventInAnswerView(point)) {
                    // The answer under the release point gets the money, even if it is not the one
                    // first pressed.
                    AnswerView view = getAnswerView(point);
                    if (view != null) {
                        if (canAddMoneyToQuestion(view)) {
                            view.updateValue(50000L);
                        }
                    }
                } else if (isEventInMoneyView(point)) {
                    // The bet button submits only when the pot is empty, so every bit of money
                    // must be on answers first.
                    if (isEventInMoneyViewBetButton(point)) {
                        if (_moneyView.getValue() == 0) {

                            _moneyView.getBetButton().setPressed(false);

                            //Did click on betButton
                            MediaUtils.playClick();

                            // Submitting early runs the same check as a timeout.
                            checkAnswer();
                        }
                    }
                }
            } else {
                //Drag event - drop and put money in place
                if (_dragView != null) {
                    // Each drop branch sets whether the money flies back to its origin and whether
                    // the one-empty tip follows.
                    final boolean sendBack;
                    final boolean backHelp;
                    if (isEventInAnswerView(point)) {
                        final AnswerView answerView = getAnswerView(point);
                        final DragView dragView = _dragView;
                        // A drop lands only on a different answer that passes the one-empty rule.
                        // sendBack = false here because the landing runnable consumes the drag view,
                        // so it must not also be sent back.
                        if (answerView != null && !answerView.equals(_dragView.getOriginView()) && isOneViewEmptyWithCurrentView(answerView)) {
                            doDragViewAnimationWithRunnable(dragView, answerView, 200, new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        answerView.updateValue(dragView.getValue());
                                        ((ViewGroup) PlayActivity.this.getWindow().getDecorView().getRootView()).removeView(dragView);
                                        _dragView = null;
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            sendBack = false;
                            backHelp = true;
                        } else {
                            sendBack = true;
                            //Dropped on another answer that can't take the money - explain why
                            if (answerView != null && _dragView.getOriginView() != null && !answerView.equals(_dragView.getOriginView())) {
                                backHelp = true;
                            } else {
                                backHelp = false;
                            }
                        }
                    } else if (isEventInMoneyView(point) && !_dragView.getOriginView().equals(_moneyView)) {
                        final MoneyView moneyView = _moneyView;
                        final DragView dragView = _dragView;
                        // The pot takes the dragged value when the 200 ms flight lands.
                        doDragViewAnimationWithRunnable(dragView, moneyView, 200, new Runnable() {
                            @Override
                            public void run() {
                                moneyView.updateValue(dragView.getValue());
                                ((ViewGroup) PlayActivity.this.getWindow().getDecorView().getRootView()).removeView(_dragView);
                                _dragView = null;
                            }
                        });
                        sendBack = false;
                        // backHelp is not read here, because sendBack is false.
                        backHelp = true;
                    } else {
                        sendBack = true;
                        backHelp = false;
                    }

                    // Send-back flies the money home in 300 ms; the tip follows only for a drop on
                    // a different answer that was refused.
                    if (sendBack) {
                        sendMoneyBackWithHelp(backHelp);
                    }
                }
            }

        }

        //Reset Vars
        _clickTime = 0;
        // The press ends here, so the next ACTION_DOWN can start a new one; the bet button always
        // loses its pressed look.
        _clickedView = null;
        _isClicked = false;
        try {
            _moneyView.getBetButton().setPressed(false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Flies a drag view onto a target view and runs the runnable on landing; touches stay off
     * during the flight.
     */
    private synchronized void doDragViewAnimationWithRunnable(final DragView dragView, final SuperMoneyView toView, long duration, final Runnable runnable) {
        _interactionEnabled = false;

        int[] destination = new int[2];
        int[] origin = new int[2];
        // Both ends are read in window coordinates and used as the drag view's X and Y.
        toView.getMoneyImageView().getLocationInWindow(destination);
        dragView.getMoneyImageView().getLocationInWindow(origin);

        // When the origin view is empty, the target is shifted up and left by half the image size:
        // with an 80 by 80 image, by 40 px each way.
        if (dragView.getOriginView().getValue() == 0) {
            destination[0] -= dragView.getMoneyImageView().getWidth() / 2.0f;
            destination[1] -= dragView.getMoneyImageView().getHeight() / 2.0f;
        }

        // The explicit constructor starts from the image's window position, not from the drag
        // view's own X and Y.
        MoneyMoveAnimation animation = new MoneyMoveAnimation(dragView, origin[0], origin[1], destination[0], destination[1]);
        animation.setDuration(duration);
        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        animation.setAnimationListener(new Animation.AnimationListener() {

            // Shared by onAnimationEnd and the delayed fallback in this listener, so finishing
            // runs once.
            boolean animationDidFinish = false;

            @Override
            public void onAnimationStart(final Animation animation) {

                Log.e("DragAnimation", "-----");
                Log.e("DragAnimation", "-----");
                Log.e("DragAnimation", "-----");
                Log.e("DragAnimation", "-----");
                Log.e("DragAnimation", "Start");

                //Run Finish selector in delay, just in case
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finishAnimation();
                    }
                }, animation.getDuration());
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                finishAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            // Reached from onAnimationEnd and from the delayed fallback. The flag makes the
            // landing runnable and the re-enable run only once; interaction comes back only
            // while the clock runs, so a flight sent by checkAnswer leaves it off.
            private synchronized void finishAnimation() {
                Log.e("DragAnimation", "TryFinish");
                if (animationDidFinish) {
                    return;
                }
                animationDidFinish = true;
                Log.e("DragAnimation", "Finish");
                try {
                    // The landing runnable is posted to the UI thread, and it is the one that
                    // clears _dragView.
                    runOnUiThread(runnable);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                _interactionEnabled = _isTimeRunning;
            }
        });
        // The animation starts right away; its listener restores interaction on landing.
        dragView.startAnimation(animation);

    }

    /**
     * Approves adding 50000 to an answer and, as a side effect, takes that 50000 from the pot;
     * callers add it to the view only on true. The tip shows only when the pot still has money but
     * the one-empty rule blocks it.
     */
    private synchronized boolean canAddMoneyToQuestion(AnswerView view) {

        boolean isOneEmpty = isOneViewEmptyWithCurrentView(view);

        if (_moneyView.getValue() > 0 && isOneEmpty) {
            //Subtract money and add to question
            _moneyView.updateValue(-50000L);
            return true;
        } else if (!isOneEmpty && _moneyView.getValue() > 0) {
            _tipsView.show(TipsView.Help.NeedToLeaveOneEmpty);
        }
        return false;

    }

    /**
     * Adding money to this view must leave at least one other active answer at 0. A view that
     * already holds money always passes, because adding to it empties nothing new. With three
     * active answers where A and B hold money and C is empty, adding to C fails.
     */
    private synchronized boolean isOneViewEmptyWithCurrentView(AnswerView view) {

        if (view.getValue() > 0) {
            return true;
        }
        if ((!_answerView1.equals(view) && (_answerView1.getValue() == 0) && _answerView1.isActive()) || (
                (!_answerView2.equals(view) && (_answerView2.getValue() == 0) && _answerView2.isActive())) || (
                (!_answerView3.equals(view) && (_answerView3.getValue() == 0) && _answerView3.isActive()) || (
                        (!_answerView4.equals(view) && (_answerView4.getValue() == 0) && _answerView4.isActive())))) {
            return true;
        } else {
            return false;
        }

    }

    private synchronized boolean isEventInAnswerView(PointF point) {
        // True if the point is inside any of the four answer views, active or not.
        return (Utils.isPointInsideView(point.x, point.y, _answerView1) || Utils.isPointInsideView(point.x, point.y, _answerView2) || Utils.isPointInsideView(point.x, point.y, _answerView3) || Utils.isPointInsideView(point.x, point.y, _answerView4));
    }

    /**
     * Returns the first of the four whose bounds hold the point, checked in order 1 to 4, or null.
     */
    private synchronized AnswerView getAnswerView(PointF point) {
        if (Utils.isPointInsideView(point.x, point.y, _answerView1)) {
            return _answerView1;
        } else if (Utils.isPointInsideView(point.x, point.y, _answerView2)) {
            return _answerView2;
        } else if (Utils.isPointInsideView(point.x, point.y, _answerView3)) {
            return _answerView3;
        } else if (Utils.isPointInsideView(point.x, point.y, _answerView4)) {
            return _answerView4;
        } else {
            return null;
        }
    }

    private synchronized boolean isEventInMoneyView(PointF point) {
        // Only the pot's image and value text count, not the whole view, so the bet button is
        // tested on its own.
        return (Utils.isPointInsideView(point.x, point.y, _moneyView.getMoneyImageView()) || Utils.isPointInsideView(point.x, point.y, _moneyView.getMoneyValueView()));
    }

    /**
     * Used for the pressed look and for submitting; visibility is checked by the callers.
     */
    private synchronized boolean isEventInMoneyViewBetButton(PointF point) {
        return (Utils.isPointInsideView(point.x, point.y, _moneyView.getBetButton()));
    }

    @Override
    public synchronized boolean onTouch(View v, MotionEvent event) {
        // The pointer id comes from the event's action index, so for ACTION_MOVE it is the first
        // pointer's id.
        int index = event.getActionIndex();
        int action = event.getActionMasked();
        int pointerId = event.getPointerId(index);

        // Allow onTouch to run only when interaction is enabled
        if (!_interactionEnabled) {
            // Returning true swallows the event, so nothing else reacts to touches while play is
            // locked.
            return true;
        } else {

            switch (action) {
                case MotionEvent.ACTION_DOWN: {
                    //Primary pointer down
                    if (_currentPointerId == -1) {
                        // The first finger down becomes the tracked pointer.
                        _currentPointerId = pointerId;
                    } else if (_currentPointerId != pointerId) {
                        // A down from any other pointer is ignored while one is tracked.
                        return false;
                    }
                    return touchesBegan(event);
                }
                // Release, secondary release and cancel all end the press, but only for the
                // tracked pointer; after checkAnswer has set the id to -1, a held press's release
                // is swallowed.
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_CANCEL: {
                    if (_currentPointerId == pointerId && _currentPointerId != -1) {
                        // The tracked id is cleared only after touchesEnded, so a release during
                        // play always frees the pointer.
                        boolean value = touchesEnded(event);
                        //Reset Vars
                        _currentPointerId = -1;

                        return value;
                    }
                    return false;
                }
                case MotionEvent.ACTION_MOVE: {
                    // Moves count only when the first pointer of the event is the tracked one.
                    if (_currentPointerId == pointerId && _currentPointerId != -1) {

                        return touchesMoved(event);
                    }
                    return false;
                }

                default: {
                    return false;
                }
            }
        }


    }

    /**
     * Taking the continue marks it used and starts a new question with a fresh category.
     */
    @Override
    public void onContinueChosen() {
        _continueDialog = null;
        GameManager.setContinueUsed();
        startGame(true);
    }

    @Override
    public void onNotContinueChosen() {
        _continueDialog = null;
        // The game is ended before the ad is offered, so the result is saved whatever happens with
        // the ad.
        GameManager.endGame(false);

        //Without a shown ad go straight to game over, otherwise wait for adDidHide
        if (PreferencesManager.IsPremium() || !WMAdManager.Companion.showFullScreenAdsWithDelegate(this, WMSuperAd.WMAdsLocation.FullScreenDefault)) {
            // When paused, onResume shows the game-over dialog later.
            if (isResumed) {
                goToGameOver();
            } else {
                _goToGameOver = true;
            }
        }

    }

    /**
     * The ad closing leads to the game-over dialog, posted to the UI thread; if paused, it waits
     * for onResume.
     */
    @Override
    public void adDidHide() {
        if (getActivity() != null) {

            if (isResumed) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            goToGameOver();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else {
                _goToGameOver = true;
            }

        }
    }

    /**
     * Shows the final dialog; its choice comes back through onPlayAgain or onEndGame.
     */
    private void goToGameOver() {

        WMAnalyticsManager.Companion.sendEvent("Game Over", "Final Game Over", "" + (GameManager.CurrentQuestionIndex + 1));

        //Show Game Over
        _gameOverDialog = new GameOverDialogFragment();
        _gameOverDialog.setDelegate(this);
        _gameOverDialog.show(getFragmentManager(), GameOverDialogFragment.getNameTag());
    }

    /**
     * Shows the continue offer; its choice comes back through onContinueChosen or
     * onNotContinueChosen.
     */
    private void goToContinue() {

        WMAnalyticsManager.Companion.sendEvent("Game Over", "Not Yet", "" + (GameManager.CurrentQuestionIndex + 1));

        _continueDialog = new ContinueDialogFragment();
        _continueDialog.setDelegate(this);
        _continueDialog.show(getFragmentManager(), ContinueDialogFragment.getNameTag());
    }


    @Override
    public void onPlayAgain() {
        _gameOverDialog = null;
        // A new game starts a new question list, resets GameManager, and puts the indicator back
        // on question 1 before picking a category.
        _questions = new ArrayList<>();
        GameManager.initGame();
        setIndicatorOnInitialPosition();
        startGame(true);
    }

    /**
     * Leaving from game over closes this screen without starting another activity.
     */
    @Override
    public void onEndGame() {
        _gameOverDialog = null;
        willStartActivity = false;
        finish();
    }

    @Override
    public void onRulesPopUpClose() {
        // Only the first-game rules dialog opened from startGame sets this flag, so only that
        // close starts the game.
        if (_isWaitingForRules) {
            _isWaitingForRules = false;
            //Choose Question
            startGame(true);
        }

    }

    /**
     * After the achievement popups close, the next question starts, as moveIndicatorToNext would
     * have done.
     */
    @Override
    public void onAchievementManagerAllPopUpsClosed() {
        startGame(true);
    }

    /**
     * Nothing happens when the ad shows; only its hiding moves the game on.
     */
    @Override
    public void adDidShow() {

    }

    /**
     * The ad manager uses this activity as its context.
     */
    @Override
    public @NotNull
    Activity getActivityContext() {
        return this;
    }
}
