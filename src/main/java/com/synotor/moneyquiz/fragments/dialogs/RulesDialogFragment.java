/*
 * Shows the game rules in a cancelable popup, filling the title and the how-to-play and how-to-bet
 * lines with localized strings. The close button dismisses it. Closing is reported through
 * RulesPopUpDelegate: to the delegate from setDelegate if set, otherwise to the hosting activity
 * if it implements the interface.
 */
package com.synotor.moneyquiz.fragments.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.synotor.moneyquiz.R;
import com.synotor.moneyquiz.classes.App;
import com.synotor.moneyquiz.utils.MediaUtils;

public class RulesDialogFragment extends SuperDialogFragment {
    RulesPopUpDelegate _delegate;

    public RulesDialogFragment() {
        super();

        // Must be set in the constructor, because SuperDialogFragment.onCreate reads it to make
        // the dialog cancelable.
        isCancelable = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_rules, container, false);

        applyGradient(root);

        // Set listeners and dialog text
        root.setOnClickListener(this);
        root.findViewById(R.id.closeImageButton).setOnClickListener(this);

        ((TextView)root.findViewById(R.id.popupTitleTextView)).setText(App.getLocalizedString(R.string.rules));

        ((TextView)root.findViewById(R.id.rulesHowToPlayTitleTextView)).setText(App.getLocalizedString(R.string.rulesHowToPlayTitle));
        ((TextView)root.findViewById(R.id.rulesHowToPlayLine1TextView)).setText(App.getLocalizedString(R.string.rulesHowToPlayLine1));
        ((TextView)root.findViewById(R.id.rulesHowToPlayLine2TextView)).setText(App.getLocalizedString(R.string.rulesHowToPlayLine2));
        ((TextView)root.findViewById(R.id.rulesHowToPlayLine3TextView)).setText(App.getLocalizedString(R.string.rulesHowToPlayLine3));

        ((TextView)root.findViewById(R.id.rulesHowToBetTitleTextView)).setText(App.getLocalizedString(R.string.rulesHowToBetTitle));
        ((TextView)root.findViewById(R.id.rulesHowToBetLine1TextView)).setText(App.getLocalizedString(R.string.rulesHowToBetLine1));
        ((TextView)root.findViewById(R.id.rulesHowToBetLine2TextView)).setText(App.getLocalizedString(R.string.rulesHowToBetLine2));

        return root;
    }

    /**
     * Taps on the root background also reach here but match no case, so they are ignored.
     */
    public void onClick(View v) {
        // Check selected button
        switch (v.getId()) {
            case R.id.closeImageButton: {
                MediaUtils.playClick();
                dismiss();
            }
            break;
        }
    }

    /**
     * Because dismiss itself is overridden, every caller of dismiss, not just the close button,
     * triggers the close callback; the delegate is cleared so it fires at most once, and the
     * activity is used only when no delegate is set.
     */
    @Override
    public void dismiss() {
        super.dismiss();

        if (_delegate != null) {
            _delegate.onRulesPopUpClose();
            _delegate = null;
        } else if (getActivity() != null && getActivity() instanceof RulesPopUpDelegate) {
            ((RulesPopUpDelegate) getActivity()).onRulesPopUpClose();
        }
    }

    public void setDelegate(RulesPopUpDelegate delegate) {
        _delegate = delegate;
    }

    public interface RulesPopUpDelegate {
        void onRulesPopUpClose();
    }

    public static String getNameTag() {
        return "rules_dialog_fragment";
    }
}
