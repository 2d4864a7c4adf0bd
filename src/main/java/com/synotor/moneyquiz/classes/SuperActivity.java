/*
 * Base activity that each screen extends: it wraps the screen's layout with a dimming overlay and
 * a side settings panel, and passes lifecycle events to the ad, analytics and Facebook helpers. It
 * also runs the shared flows for the out-of-lives and in-app dialogs, the first-run language
 * dialog, database update checks, Facebook login and the storage permission request. Settings
 * setup waits until the window has focus and the activity is resumed; a request made while paused
 * is stored in flags and replayed by onResume. Opening and closing slide the content with
 * OpenMenuAnimation, and isSettingsOpen guards both directions and the touch handling.
 */
package com.synotor.moneyquiz.classes;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;

import com.crashlytics.android.Crashlytics;
import com.facebook.appevents.AppEventsLogger;
import com.synotor.moneyquiz.HomeActivity;
import com.synotor.moneyquiz.LaunchScreenActivity;
import com.synotor.moneyquiz.PlayActivity;
import com.synotor.moneyquiz.ProfileActivity;
import com.synotor.moneyquiz.R;
import com.synotor.moneyquiz.animations.OpenMenuAnimation;
import com.synotor.moneyquiz.billing.InApp;
import com.synotor.moneyquiz.fragments.SettingsFragment;
import com.synotor.moneyquiz.fragments.dialogs.GameOverDialogFragment;
import com.synotor.moneyquiz.fragments.dialogs.InAppDialogFragment;
import com.synotor.moneyquiz.fragments.dialogs.LanguageDialogFragment;
import com.synotor.moneyquiz.fragments.dialogs.OutOfLivesDialogFragment;
import com.synotor.moneyquiz.interfaces.OnLifeGiven;
import com.synotor.moneyquiz.tasks.LoginTask;
import com.synotor.moneyquiz.tasks.Update;
import com.synotor.moneyquiz.utils.FacebookManager;
import com.synotor.moneyquiz.utils.GameManager;
import com.synotor.moneyquiz.utils.LifeManager;
import com.synotor.moneyquiz.utils.MediaUtils;
import com.synotor.moneyquiz.utils.PopUp;
import com.synotor.moneyquiz.utils.PreferencesManager;
import com.synotor.moneyquiz.utils.Utils;
import com.synotor.moneyquiz.views.extended.MaxWidthFrameLayout;
import com.synotor.wmads.WMAdManager;
import com.synotor.wmads.networks.WMSuperAd;
import com.synotor.wmanalytics.WMAnalyticsManager;

import java.util.Calendar;

import org.json.JSONObject;

public class SuperActivity extends Activity implements Update.IUpdateTaskDelegate, View.OnClickListener, SharedPreferences.OnSharedPreferenceChangeListener, FacebookManager.FacebookLoginDelegate, LoginTask.ILoginTaskDelegate, InAppDialogFragment.OnInApp, OutOfLivesDialogFragment.OnOutOfLives, Animation.AnimationListener{

    /**
     * Fixed ids given to views built in code by setContentView and checkSettings; every later
     * findViewById for the content, overlay and settings container depends on them.
     */
    @SuppressLint("ResourceType")
    public final static @IdRes int REAL_ROOT_VIEW_ID = 103;
    @SuppressLint("ResourceType")
    public final static @IdRes int ANCHOR_VIEW_ID = 105;
    @SuppressLint("ResourceType")
    public final static @IdRes int CONTENT_VIEW_ID = 101;
    @SuppressLint("ResourceType")
    public final static @IdRes int SETTINGS_CONTAINER_VIEW_ID = 102;
    @SuppressLint("ResourceType")
    public final static @IdRes int OVERLAY_VIEW_ID = 104;
    /**
     * Passed to requestPermissions; onRequestPermissionsResult does not compare it and runs the
     * stored callback for any result.
     */
    private static final int PERMISSION_REQUEST_CODE = 2;

    /**
     * Set by hasPermissions just before a request and run by onRequestPermissionsResult; it is
     * never cleared, so a later result reruns the last one.
     */
    private Runnable _permissionCallback;
    /**
     * Zero means no request is pending; after one request it is 1, and the next hasPermissions
     * call returns true and resets it, whatever the grant state.
     */
    private int _numberOfRetries = 0;
    Update _update;
    /**
     * When true, finish() skips the slide-back transition.
     */
    protected boolean willStartActivity = false;
    /**
     * Set in onResume and cleared in onPause; checkSettings defers while false and both update
     * callbacks return early.
     */
    protected boolean isResumed = false;
    InAppDialogFragment _inAppDialogFragment;
    OutOfLivesDialogFragment _outOfLivesDialogFragment;
    protected SettingsFragment settingsFragment;
    /**
     * Set once settings setup has run for this instance; openSettings clears it to force a retry.
     */
    boolean _addedSettings = false;
    /**
     * Deferred checkSettings request, with its two arguments kept in the next two fields until
     * onResume replays them.
     */
    boolean _checkSettings = false;
    boolean _shouldOpenSettings = false;
    boolean _shouldForce = false;
    /**
     * True while the panel is open or opening; open and close return early on the wrong state, and
     * dispatchTouchEvent intercepts touches only while it is true.
     */
    protected boolean isSettingsOpen = false;
    /**
     * The running slide animation, cancelled before a new one starts so two never act on the
     * content together.
     */
    OpenMenuAnimation _openMenuAnimation;

    @Override
    public void onStart() {
        super.onStart();
        WMAnalyticsManager.Companion.onStart(this);
        WMAdManager.Companion.onStart(this);
        // Only the first activity started after a return from background reinitialises lives,
        // because the flag is cleared here.
        if (App.wasInBackground){
            App.wasInBackground = false;
            LifeManager.init(true);
        }
        Log.e("Activity", "Started: " + this.getClass().getSimpleName());
    }

    @Override
    public void onStop() {
        super.onStop();
        WMAnalyticsManager.Companion.onStop(this);
        WMAdManager.Companion.onStop(this);
        Log.e("Activity", "Stopped: " + this.getClass().getSimpleName());
    }

    // the settings panel is set up once the window has focus
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus){
            checkSettings();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUpBroadcast();

        // Analytics is set up on every onCreate while the flag is true; only HomeActivity clears
        // it, so screens created earlier repeat this.
        if (App.firstRunSinceClose)
            App.initAnalytics(this);

        if (App.firstRunSinceClose && this instanceof HomeActivity) {
            App.firstRunSinceClose = false;
            App.initAdNetworks(this);
            // The stored value is a time in epoch milliseconds kept as a string, e.g.
            // "1700000000000".
            String updateTimeStamp = App.DB().getValue("db_field_next_update");
            // No stored time: schedule the first check five days out without checking now. A
            // stored time in the past triggers a silent check and moves the next one to now plus
            // five days.
            if (Utils.isEmptyDB(updateTimeStamp)) {
                Calendar now = Calendar.getInstance();
                now.add(Calendar.DATE, 5);
                App.DB().insertValue(now.getTimeInMillis() + "", "db_field_next_update");
            } else {
                // parseLong throws if the stored string is not a number.
                long nextTime = Long.parseLong(updateTimeStamp);
                long currentTime = Calendar.getInstance().getTimeInMillis();
                if (currentTime > nextTime) {
                    Calendar now = Calendar.getInstance();
                    now.add(Calendar.DATE, 5);
                    App.DB().insertValue(now.getTimeInMillis() + "", "db_field_next_update");
                    startUpdateCheck(false);
                }
            }
        }

        WMAdManager.Companion.onCreate(this);
        Log.e("Activity", "Created: " + this.getClass().getSimpleName());
    }

    /**
     * Store closes the panel before showing the purchase dialog; the profile path plays its click
     * inside doButtonProfile. Unknown ids are ignored.
     */
    @Override public void onClick(View v) {
        if (v == null) return;

        switch (v.getId()){
            case R.id.settingsImageButton:
                MediaUtils.playClick();
                openSettings();
                break;
            case R.id.storeContainerLinearLayout:
                MediaUtils.playClick();
                closeSettings();
                doButtonInApp();
                break;
            case R.id.profileContainerLinearLayout:
                doButtonProfile();
                break;
        }
    }

    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        // The tree becomes a root RelativeLayout holding the inflated content and then an overlay;
        // checkSettings later adds the settings container as a third child.
        RelativeLayout rootLayout = new RelativeLayout(this);
        rootLayout.setId(REAL_ROOT_VIEW_ID);
        setContentView(rootLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Inflated against the root so RelativeLayout params are produced, but not attached, so
        // the id can be replaced before addView.
        View v = getLayoutInflater().inflate(layoutResID, rootLayout, false);
        v.setId(CONTENT_VIEW_ID);
        View overlay = new View(this);
        overlay.setId(OVERLAY_VIEW_ID);
        // Zero size at first; the four align rules below stretch it to the content's bounds, so it
        // always covers exactly the content.
        overlay.setLayoutParams(new RelativeLayout.LayoutParams(0, 0));
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)overlay.getLayoutParams();
        lp.addRule(RelativeLayout.ALIGN_LEFT, CONTENT_VIEW_ID);
        lp.addRule(RelativeLayout.ALIGN_RIGHT, CONTENT_VIEW_ID);
        lp.addRule(RelativeLayout.ALIGN_TOP, CONTENT_VIEW_ID);
        lp.addRule(RelativeLayout.ALIGN_BOTTOM, CONTENT_VIEW_ID);
        overlay.setBackgroundColor(getResources().getColor(R.color.black_alpha60));
        // Starts invisible and takes no clicks or focus; the animations and onAnimationStart
        // change its alpha.
        overlay.setAlpha(0);
        overlay.setClickable(false);
        overlay.setFocusable(false);
        overlay.setFocusableInTouchMode(false);
        rootLayout.addView(v);
        // Added after the content so it draws on top of it.
        rootLayout.addView(overlay);
        // The home layout keeps its background unchanged; every other layout gets the gradient.
        if (layoutResID != R.layout.activity_home){
            applyGradient(v);
        }
    }

    private void checkSettings(){checkSettings(false, false);}
    private void checkSettings(final boolean openSettings, final boolean force){
        // Setup runs once per activity instance; every later call returns here, except the retry
        // from openSettings while the container still has no width.
        if (_addedSettings) return;

        // Not resumed yet: keep the arguments so onResume can run this again once isResumed is
        // true.
        if (!isResumed){
            _checkSettings = true;
            _shouldOpenSettings = openSettings;
            _shouldForce = force;
            return;
        }

        // Marked before the work so that re-entry from openSettings or onWindowFocusChanged
        // returns at once.
        _addedSettings = true;
        RelativeLayout rootLayout = (RelativeLayout)findViewById(SuperActivity.REAL_ROOT_VIEW_ID);
        final View v = rootLayout.findViewById(R.id.settingsImageButton);
        // Only layouts with a settingsImageButton get a panel; otherwise the flag stays set and
        // this instance never builds one.
        if (v != null){
            Point size = new Point();
            getWindowManager().getDefaultDisplay().getSize(size);
            // MAX_WIDTH is static, so every instance shares it: half the screen width, e.g. 1080
            // px gives round(539.5) = 540.
            MaxWidthFrameLayout.MAX_WIDTH = Math.round(size.x * .5f - .5f);
            final MaxWidthFrameLayout contentContainer;
            // With force the container already in the tree is reused and given a fixed MAX_WIDTH
            // width; otherwise a new one wraps its content and is added under the fixed id.
            if (force){
                contentContainer = (MaxWidthFrameLayout)findViewById(SuperActivity.SETTINGS_CONTAINER_VIEW_ID);
            } else {
                contentContainer = new MaxWidthFrameLayout(this);
            }
            contentContainer.setLayoutParams(new RelativeLayout.LayoutParams(force ? MaxWidthFrameLayout.MAX_WIDTH : RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            // Placed at x = screen width, just past the right edge, until an animation moves it.
            contentContainer.setX(size.x);
            if (!force){
                contentContainer.setId(SuperActivity.SETTINGS_CONTAINER_VIEW_ID);
                rootLayout.addView(contentContainer);
            }
            // A fragment is created and committed into the container only when neither the field
            // nor the fragment manager has one under "settings_fragment".
            if (this.settingsFragment == null && getFragmentManager().findFragmentByTag("settings_fragment") == null){
                this.settingsFragment = (SettingsFragment)getFragmentManager().findFragmentByTag("settings_fragment");
                if (this.settingsFragment == null) {
                    this.settingsFragment = new SettingsFragment();
                    getFragmentManager().beginTransaction().add(SuperActivity.SETTINGS_CONTAINER_VIEW_ID, this.settingsFragment, "settings_fragment").commit();
                }
                // PlayActivity gets the Game screen type, ProfileActivity gets Profile, and any
                // other screen gets Normal.
                SettingsFragment.ScreenType type = this instanceof PlayActivity ? SettingsFragment.ScreenType.Game : this instanceof ProfileActivity ? SettingsFragment.ScreenType.Profile : SettingsFragment.ScreenType.Normal;
                settingsFragment.setScreenType(type);
            }
            v.setOnClickListener(this);
            if (openSettings){
                // Opening waits for the next layout pass so the container has a real width. The
                // listener removes itself first, so openSettings runs once.
                contentContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override public void onGlobalLayout() {
                        contentContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        openSettings();
                    }
                });
            }
        }
    }

    private void applyGradient(View v){
        // Skipped when the view has no background or memory is low. The bitmap is full screen at 4
        // bytes per pixel, e.g. 1080x1920 is about 8.3 MB.
        if (v.getBackground() != null && !App.isRunningLowOnMemory){
            Point size = new Point();
            getWindowManager().getDefaultDisplay().getSize(size);
            Bitmap backgroundBitmap = Bitmap.createBitmap(size.x, size.y, Bitmap.Config.ARGB_8888);
            Drawable background = v.getBackground();

            Canvas canvas = new Canvas(backgroundBitmap);
            // The original background is drawn into the bitmap first; the gradient is then blended
            // over it.
            background.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            background.draw(canvas);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // SCREEN blending can only brighten the pixels underneath.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SCREEN));
            // Centred on the screen with radius equal to the shorter side, e.g. 1080 for
            // 1080x1920, with four colour stops at 0, 0.3, 0.6 and 1. CLAMP keeps the last colour
            // beyond the radius.
            Shader shader = new RadialGradient(size.x / 2.0f, size.y / 2.0f, Math.min(size.x, size.y), new int[]{getResources().getColor(R.color.gradient1), getResources().getColor(R.color.gradient2), getResources().getColor(R.color.gradient3), getResources().getColor(R.color.gradient4)}, new float[]{0, 0.3f, 0.6f, 1}, Shader.TileMode.CLAMP);
            paint.setShader(shader);
            canvas.drawRect(0, 0, size.x, size.y, paint);
            v.setBackground(new BitmapDrawable(getResources(), backgroundBitmap));
        }
    }

    public void startUpdateCheck(boolean showToasts){
        // Only one Update runs at a time: any earlier one is stopped, with its errors swallowed,
        // before the new one starts.
        if (_update != null){
            try {
                _update.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            _update = null;
        }
        _update = new Update(this, showToasts);
        _update.startUpdateCheck();
    }

    BroadcastReceiver br_killGlobal;
    /**
     * Any screen but HomeActivity finishes itself on the "killGlobal" broadcast, which
     * onUpdateFinished sends after a successful update. Registered in onCreate and unregistered in
     * onDestroy.
     */
    private void setUpBroadcast() {
        br_killGlobal = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                if(!(SuperActivity.this instanceof HomeActivity))
                    SuperActivity.this.finish();
            }
        };
        registerReceiver(br_killGlobal, new IntentFilter("killGlobal"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        WMAdManager.Companion.onPause(this);
        // Cleared so update callbacks are ignored and checkSettings defers while paused.
        isResumed = false;
        AppEventsLogger.deactivateApp(this);
        // Language changes made while paused therefore do not call refreshView.
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        Log.e("Activity", "Paused: " + this.getClass().getSimpleName());
        Log.e(getLocalClassName(), "F: " + (isFinishing() ? "TRUE" : "FALSE"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        WMAdManager.Companion.onResume(this);

        Crashlytics.log(getClass().getSimpleName());

        // Must be set before the deferred checkSettings below, or that call would just defer
        // itself again.
        isResumed = true;
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
        // May show the language dialog on the first run.
        checkIfIsFirstRun();
        if (_checkSettings){
            _checkSettings = false;
            // The stored arguments are reset after the replay so a later resume does not repeat
            // it.
            checkSettings(_shouldOpenSettings, _shouldForce);
            _shouldOpenSettings = false;
            _shouldForce = false;
        }
        WMAnalyticsManager.Companion.setScreenName(getClass().getSimpleName());
        Log.e("Activity", "Resumed: " + this.getClass().getSimpleName());
    }

    @Override
    public void onDestroy() {
        WMAdManager.Companion.onDestroy(this);
        if (br_killGlobal != null){
            unregisterReceiver(br_killGlobal);
            br_killGlobal = null;
        }
        // The running update check is stopped here; unlike the other stop calls, this one is not
        // wrapped in try.
        if (_update != null){
            _update.stop();
            _update = null;
        }
        super.onDestroy();
        Log.e("Activity", "Destroy: " + this.getClass().getSimpleName());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Empty hook for subclasses, called after login or logout and after a language change.
     */
    public void refreshView(){

    }

    @Override
    public void startActivity(Intent intent) {
        // A null intent is ignored. Each start made through this method slides the new screen in
        // from the right.
        if (intent == null) return;
        super.startActivity(intent);
        overridePendingTransition(R.anim.activity_slide_in_right, R.anim.activity_slide_out_left);
    }

    @Override
    public void onBackPressed() {
        onBackPressed(true);
    }

    /**
     * The back press goes to the first handler that takes it: ad manager, out-of-lives dialog,
     * in-app dialog, the settings fragment, then an open panel. With callSuper false a subclass
     * runs the chain without leaving the screen.
     */
    public void onBackPressed(boolean callSuper){
        if (WMAdManager.Companion.onBackPressed()) return;
        if (dismissFragment(_outOfLivesDialogFragment, OutOfLivesDialogFragment.getNameTag()))
            return;
        if (dismissFragment(_inAppDialogFragment, InAppDialogFragment.getNameTag()))
            return;
        if (settingsFragment == null){
            try {
                // Recovers the fragment by tag when the field is empty, for example after the
                // activity has been recreated.
                settingsFragment = (SettingsFragment)getFragmentManager().findFragmentByTag(SettingsFragment.getNameTag());
            } catch (Exception e){
                e.printStackTrace();
            }
        }
        if (settingsFragment != null){
            // if the SettingsFragment intercepted the back press, then no need to send anything along.
            if (settingsFragment.onBackPressed()) return;
        }
        if (isSettingsOpen){
            closeSettings();
            return;
        }
        if (callSuper)
            super.onBackPressed();
    }

    @Override
    public void finish() {
        super.finish();
        // Slides back to the left unless this is the last activity in the task or another activity
        // is about to start.
        if(!isTaskRoot() && !willStartActivity){
            overridePendingTransition(R.anim.activity_slide_in_left, R.anim.activity_slide_out_right);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each handler has its own try so a failure in billing still lets Facebook see the result.
        try {
            InApp.activityResult(requestCode, resultCode, data);
        } catch (Exception e){
            e.printStackTrace();
        }
        try {
            FacebookManager.onActivityResult(requestCode, resultCode, data);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    private void checkIfIsFirstRun(){
        // The flag defaults to true and is cleared before the dialog is shown, so it appears once;
        // the launch screen never shows it, so the first later screen does.
        if ((boolean)PreferencesManager.getSavedValue("preferences_general_first_run", true) && !(this instanceof LaunchScreenActivity)) {
            PreferencesManager.saveValue("preferences_general_first_run", false);
            DialogFragment chooseLanguage = new LanguageDialogFragment();
            chooseLanguage.show(getFragmentManager(), LanguageDialogFragment.getNameTag());
        }
    }

    /**
     * Returns true when at least one life remains: the game is set up, full-screen ads are
     * preloaded for non-premium users, and PlayActivity is started and this screen finished on
     * request. No life is taken here.
     */
    public boolean doButtonStartGame(boolean goToPlayActivity, boolean shouldFinishActivity, OnLifeGiven delegate){
        MediaUtils.playClick();
        if (LifeManager.getLives() > 0) {
            GameManager.initGame();
            if (!PreferencesManager.IsPremium())
                WMAdManager.Companion.loadFullScreenAds(this, WMSuperAd.WMAdsLocation.FullScreenDefault);
            if (goToPlayActivity) {
                WMAnalyticsManager.Companion.sendEvent("Play", "With Lives", "-");
                Intent playIntent = new Intent(this, PlayActivity.class);
                startActivity(playIntent);
            }
            if (shouldFinishActivity)
                finish();
            return true;
        }
        else {
            if (delegate != null) {
                if (delegate instanceof GameOverDialogFragment)
                    WMAnalyticsManager.Companion.sendEvent("Game Over", "Play Again - No Lives", "-");
                else if (delegate instanceof HomeActivity)
                    WMAnalyticsManager.Companion.sendEvent("Play", "No Lives", "-");
            }
            _outOfLivesDialogFragment = new OutOfLivesDialogFragment();
            _outOfLivesDialogFragment.setDelegate(this);
            _outOfLivesDialogFragment.setLifeGivenDelegate(delegate);
            _outOfLivesDialogFragment.show(getFragmentManager(), OutOfLivesDialogFragment.getNameTag());
        }
        return false;
    }

    public void doButtonInApp(){
        _inAppDialogFragment = new InAppDialogFragment();
        _inAppDialogFragment.setDelegate(this);
        _inAppDialogFragment.show(getFragmentManager(), InAppDialogFragment.getNameTag());
    }

    public void doButtonProfile(){
        WMAnalyticsManager.Companion.sendEvent("Ranking", "-", "-");
        MediaUtils.playClick();
        // Static fields tell ProfileActivity to show the user's own profile, so they must be set
        // before it starts.
        ProfileActivity.isSelf = true;
        ProfileActivity.currentUser = null;
        Intent profile = new Intent(this, ProfileActivity.class);
        startActivity(profile);
        // One second after the profile screen is launched, the panel is snapped shut without
        // animation.
        new Handler().postDelayed(new Runnable() {
            @Override public void run() {
                forceCloseSettings();
            }
        }, 1000);
    }

    /**
     * Acts as a toggle: with a stored user id the app session is cleared and the view refreshed;
     * without one a Facebook login starts and reports to onFacebookLoginResult.
     */
    public void doFacebookLogin(){
        String userId = App.DB().getValue("db_field_user_id");
        // A Facebook session left with no stored user is logged out first so the login starts
        // fresh.
        if (FacebookManager.hasSession() && Utils.isEmptyDB(userId))
            // nullify any previous login session just in case...
            FacebookManager.logout();
        if (!Utils.isEmptyDB(userId)){
            // log out of the app
            App.DB().logout();
            refreshView();
        } else {
            FacebookManager.login(this);
        }
    }
    public void doFacebookLogout(){
        App.DB().logout();
    }

    /**
     * The given instance is tried first, then the fragment found by tag, which covers a recreated
     * activity whose field is null. Returns true only when a visible dialog was dismissed; any
     * exception gives false.
     */
    public boolean dismissFragment(DialogFragment fragment, String fragmentTag){
        try {
            if (fragment != null && fragment.isVisible()) {
                fragment.dismiss();
                return true;
            } else if (getFragmentManager().findFragmentByTag(fragmentTag) != null && getFragmentManager().findFragmentByTag(fragmentTag).isVisible()){
                ((DialogFragment)getFragmentManager().findFragmentByTag(fragmentTag)).dismiss();
                return true;
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void onGetMore() {
        dismissFragment(_outOfLivesDialogFragment, OutOfLivesDialogFragment.getNameTag());
    }

    @Override public void onLifeGained(OnLifeGiven delegate) {
        dismissFragment(_outOfLivesDialogFragment, OutOfLivesDialogFragment.getNameTag());
        // The life is added before the delegate restarts the game.
        LifeManager.addLives(1);
        if (delegate != null) delegate.startGame();
    }

    @Override
    public void onCloseOutOfLivesDialog() {
        dismissFragment(_outOfLivesDialogFragment, OutOfLivesDialogFragment.getNameTag());
    }

    @Override
    public void OnInAppClose() {
        dismissFragment(_inAppDialogFragment, InAppDialogFragment.getNameTag());
    }

    @Override
    public void onFacebookLoginResult(boolean success, JSONObject jsonObject) {
        if (success){
                // Runs LoginTask on the shared thread pool; it reports back through
                // onLoginFinished.
                new LoginTask(this, jsonObject).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            App.DB().logout();
            refreshView();
        }
    }

    @Override public void onLoginFinished(boolean success) {
        // A failed login clears the session; the view is refreshed in both cases.
        if (!success)
            App.DB().logout();
        refreshView();
    }

    @Override public void onUpdateExists(boolean shouldUpdate, boolean isUpdated) {
        // In the background no dialog is shown, and _update is left as it is.
        if (!isResumed)
            return;
        // Yes starts the database update and No stops and drops the Update. When no update is
        // needed, the user is told only on a manual check, and the Update is stopped either way.
        if (shouldUpdate){
            PopUp.showAlertDialog2Buttons(this, R.string.updateAvailable, App.getLocalizedString(R.string.yes), App.getLocalizedString(R.string.no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        MediaUtils.playClick();
                        dialog.dismiss();
                        _update.startDBUpdate();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        MediaUtils.playClick();
                        dialog.dismiss();
                        try {
                            _update.stop();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        _update = null;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            if (isUpdated) {
                PopUp.showAlertDialog1Button(this, R.string.alreadyUpdated, "OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            MediaUtils.playClick();
                            dialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
            try {
                _update.stop();
            } catch (Exception e){
                e.printStackTrace();
            }
            _update = null;
        }
    }

    /**
     * Ignored when not resumed; otherwise the Update is stopped and dropped before any dialog.
     */
    @Override public void onUpdateFinished(boolean finishedSuccessfully) {
        if (!isResumed)
            return;
        try {
            _update.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
        _update = null;
        if (finishedSuccessfully){
            PopUp.showAlertDialog1Button(this, R.string.successfullyUpdated, "OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        MediaUtils.playClick();
                        dialog.dismiss();
                        // After the OK, the broadcast finishes every non-home screen, this screen
                        // finishes too, and a new HomeActivity starts on the updated data.
                        sendBroadcast(new Intent("killGlobal"));
                        finish();
                        startActivity(new Intent(SuperActivity.this, HomeActivity.class));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            PopUp.showAlertDialog1Button(this, R.string.generalError, "OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        MediaUtils.playClick();
                        dialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Both return this activity for the delegate interfaces it implements.
     */
    @Override public Activity getActivity() {
        return this;
    }

    @Override public Context getContext() {
        return this;
    }

    protected void openSettings(){
        // Setting the flag and cancelling the last animation first stops a double tap from
        // starting two open slides.
        if (isSettingsOpen)
            return;
        isSettingsOpen = true;
        if (_openMenuAnimation != null)
            _openMenuAnimation.cancel();

        if (this.settingsFragment == null)
            try {
                this.settingsFragment = (SettingsFragment)getFragmentManager().findFragmentByTag(SettingsFragment.getNameTag());
            } catch (Exception e) {
                e.printStackTrace();
            }

        if (this.settingsFragment != null) {
            Log.e("Settings", "NotNull");
            this.settingsFragment.scrollToTop();

            View content = findViewById(CONTENT_VIEW_ID);
            View settings = findViewById(SETTINGS_CONTAINER_VIEW_ID);
            View overlay = findViewById(OVERLAY_VIEW_ID);
            // Width 0 means the container has not been laid out yet. Setup is re-run to open after
            // layout, and the flags are reset so that retry is not blocked by either guard.
            if (settings.getWidth() == 0) {
                Log.e("Settings", "Size: " + settings.getWidth());
                _addedSettings = false;
                checkSettings(true, settings.getWidth() == 0);
                isSettingsOpen = false;
                return;
            }

            overlay.setAlpha(0);

            Log.e("Settings", "Size: " + settings.getWidth());
            // Content moves right by the panel's width, e.g. x 0 and width 540 give a target of
            // 540.
            float contentDest = content.getX() + settings.getWidth();
            // modify the content's x coordinate
            _openMenuAnimation = new OpenMenuAnimation(content, settings, overlay, contentDest, OpenMenuAnimation.Direction.LEFT);
            _openMenuAnimation.setDuration(500L);
            content.startAnimation(_openMenuAnimation);

        } else {
            // With no fragment, setup is retried with a request to open, and the flag is reset so
            // the retried openSettings is not stopped by the guard.
            Log.e("Settings", "IsNull");
            checkSettings(true, findViewById(SETTINGS_CONTAINER_VIEW_ID) == null);
            isSettingsOpen = false;
        }
    }
    protected void closeSettings(){
        if (!isSettingsOpen)
            return;
        isSettingsOpen = false;
        if (_openMenuAnimation != null)
            _openMenuAnimation.cancel();
        View content = findViewById(CONTENT_VIEW_ID);
        View settings = findViewById(SETTINGS_CONTAINER_VIEW_ID);
        View overlay = findViewById(OVERLAY_VIEW_ID);

        // The target is the negative of the current offset, e.g. content at 540 gives -540.
        float contentDest = content.getX() * -1;
        // modify the content's x coordinate
        _openMenuAnimation = new OpenMenuAnimation(content, settings, overlay, contentDest, OpenMenuAnimation.Direction.RIGHT);
        _openMenuAnimation.setDuration(500L);
        // Only the close animation has this listener, so onAnimationStart acts only when the panel
        // hides.
        _openMenuAnimation.setAnimationListener(this);
        content.startAnimation(_openMenuAnimation);
    }
    /**
     * Closes at once with no animation, e.g. when another screen has already been started.
     */
    protected void forceCloseSettings(){
        if (!isSettingsOpen)
            return;
        isSettingsOpen = false;
        if (_openMenuAnimation != null)
            _openMenuAnimation.cancel();
        View content = findViewById(CONTENT_VIEW_ID);
        View settings = findViewById(SETTINGS_CONTAINER_VIEW_ID);
        View overlay = findViewById(OVERLAY_VIEW_ID);

        float contentDest = content.getX() * -1;
        // modify the content's x coordinate
        float contentStart = content.getX();
        float settingsStart = settings.getX();
        overlay.setAlpha(0);
        // Adds contentDest, so content returns to x 0; settings moves by the same amount, e.g.
        // content 540 and settings 0 become 0 and -540.
        contentStart += (contentStart + contentDest - contentStart);
        settingsStart += (contentDest + settingsStart - settingsStart);
        content.setX(contentStart);
        settings.setX(settingsStart);
    }
    /**
     * Empty hook called once the close animation has run its full duration.
     */
    protected void doOnSettingsClose(){}

    @Override public void onAnimationStart(Animation animation) {
        if (animation instanceof OpenMenuAnimation){
            final OpenMenuAnimation openAnimation = (OpenMenuAnimation)animation;
            if (openAnimation.isHiding())
                new Handler().postDelayed(new Runnable() {
                    @Override public void run() {
                        runOnUiThread(new Runnable() {
                            @Override public void run() {
                                findViewById(OVERLAY_VIEW_ID).setAlpha(0);
                                doOnSettingsClose();
                            }
                        });
                    }
                }, openAnimation.getDuration());
        }
    }

    @Override public void onAnimationEnd(Animation animation) {
    }

    @Override public void onAnimationRepeat(Animation animation) {
    }

    @Override public boolean dispatchTouchEvent(@NonNull MotionEvent ev) {
        // While the panel is open, any touch on the content area closes it and is consumed, so it
        // never reaches the content's views.
        if (isSettingsOpen) {
            View contentView = findViewById(CONTENT_VIEW_ID);
            if (Utils.isPointInsideView(ev.getX(), ev.getY(), contentView)){
                closeSettings();
                return true;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only a language change refreshes the view, and errors from refreshView are swallowed.
        if ("preferences_language".equals(key)) {
            try {
                refreshView();
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    public boolean hasPermissions(Runnable callback){
        // Returns true below Android M, when the permission is granted, or on the first call after
        // a request, which also resets the counter. So a denied request still yields true on the
        // retry.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED || _numberOfRetries != 0){
            _numberOfRetries = 0;
            return true;
        }
        // Otherwise the callback is stored and the request made; the callback is expected to call
        // this again once the result arrives.
        _permissionCallback = callback;
        _numberOfRetries++;
        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        try {
            // Runs the stored callback for any result, granted or denied, and swallows its errors.
            if (_permissionCallback != null) _permissionCallback.run();
        } catch (Exception e){
            e.printStackTrace();
        }
    }
}
