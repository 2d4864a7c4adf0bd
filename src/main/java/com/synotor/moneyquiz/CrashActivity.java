/*
 * Works only from the intent extras the library adds. onCreate reads the crash config and hides
 * the restart button when restarting is off or has no target. onClick hands the same config back
 * to the library for whichever button was tapped. All labels come from App.getLocalizedString, not
 * from fixed layout text.
 */
package com.synotor.moneyquiz;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.synotor.moneyquiz.classes.App;

import cat.ereza.customactivityoncrash.CustomActivityOnCrash;
import cat.ereza.customactivityoncrash.config.CaocConfig;

/**
 * The error screen CustomActivityOnCrash opens after an uncaught exception (see App.onCreate).
 * It is a plain Activity: SuperActivity would start ads, analytics and the DB in the crashed app.
 */
public class CrashActivity extends Activity implements View.OnClickListener {

    /**
     * Set in onCreate and kept for onClick. The button listeners are attached only after the null
     * check, so onClick always sees a config.
     */
    CaocConfig _config;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crash);

        _config = CustomActivityOnCrash.getConfigFromIntent(getIntent());
        // Opened without the library's extras: there is nothing to restart or close.
        if (_config == null) {
            finish();
            return;
        }

        ((TextView) findViewById(R.id.crashMessageTextView)).setText(App.getLocalizedString(R.string.crashMessage));

        Button restartButton = (Button) findViewById(R.id.restartButton);
        restartButton.setText(App.getLocalizedString(R.string.restart));
        restartButton.setOnClickListener(this);
        // Restart needs an activity to go back to; the library finds the launcher one.
        restartButton.setVisibility(_config.isShowRestartButton() && _config.getRestartActivityClass() != null ? View.VISIBLE : View.GONE);

        Button closeButton = (Button) findViewById(R.id.closeButton);
        closeButton.setText(App.getLocalizedString(R.string.close));
        closeButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.restartButton:
                // The config read from the intent is passed back, so the library works from the
                // same settings that opened this screen.
                CustomActivityOnCrash.restartApplication(this, _config);
                break;
            case R.id.closeButton:
                // Closing uses that same config as well.
                CustomActivityOnCrash.closeApplication(this, _config);
                break;
        }
    }
}
