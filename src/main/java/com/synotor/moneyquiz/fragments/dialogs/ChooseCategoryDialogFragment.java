/*
 * onCreateView inflates the panel and draws the question pair from GameManager. With a pair, it
 * shows both categories and waits for a tap; without one, it posts a close and an error callback.
 * The pick goes to the delegate set through setDelegate or, failing that, to the hosting activity
 * when it implements OnQuestionChosen. The delegate is cleared after one call, so it is never told
 * twice.
 */
package com.synotor.moneyquiz.fragments.dialogs;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.synotor.moneyquiz.R;
import com.synotor.moneyquiz.classes.App;
import com.synotor.moneyquiz.objects.Category;
import com.synotor.moneyquiz.objects.Question;
import com.synotor.moneyquiz.utils.GameManager;
import com.synotor.moneyquiz.utils.MediaUtils;

import java.util.ArrayList;

/**
 * Offers the two categories of the next question. The two questions are drawn when the dialog is
 * built, at the difficulty of GameManager.CurrentQuestionIndex; the picked one goes to the delegate.
 */
public class ChooseCategoryDialogFragment extends SuperDialogFragment {
    /**
     * Optional; when it is null, the hosting activity receives the callbacks if it implements
     * OnQuestionChosen.
     */
    OnQuestionChosen _delegate;
    ArrayList<Question> _questions;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_choose_category, container, false);

        applyGradient(root);

        root.setOnClickListener(this);
        ((TextView)root.findViewById(R.id.popupTitleTextView)).setText(App.getLocalizedString(R.string.chooseCategory));

        _questions = GameManager.getQuestions();
        // A non-null result must hold at least two questions, because entries 0 and 1 are read
        // below.
        if (_questions == null) {
            // No questions for this step. The dialog closes once it is shown and the owner is told.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    dismiss();
                    if (_delegate != null) {
                        _delegate.onQuestionLoadError();
                        _delegate = null;
                    } else if (getActivity() != null && getActivity() instanceof OnQuestionChosen) {
                        ((OnQuestionChosen) getActivity()).onQuestionLoadError();
                    }
                }
            });
            return root;
        }

        setCategory(root, _questions.get(0).category(), R.id.category1ImageView, R.id.category1NameTextView);
        setCategory(root, _questions.get(1).category(), R.id.category2ImageView, R.id.category2NameTextView);

        root.findViewById(R.id.category1ContainerLinearLayout).setOnClickListener(this);
        root.findViewById(R.id.category2ContainerLinearLayout).setOnClickListener(this);

        return root;
    }

    private void setCategory(View root, int category, int imageViewId, int nameTextViewId) {
        ((ImageView)root.findViewById(imageViewId)).setImageResource(Category.getImageForCategory(category));
        ((TextView)root.findViewById(nameTextViewId)).setText(App.getLocalizedString(Category.getNameForCategory(category)));
    }

    /**
     * A tap on the background, which also uses this listener, matches no case and does nothing.
     */
    public void onClick(View v) {
        // Check selected category
        switch (v.getId()) {
            case R.id.category1ContainerLinearLayout: {
                doButtonCategory(0);
            }
            break;

            case R.id.category2ContainerLinearLayout: {
                doButtonCategory(1);
            }
            break;
        }
    }

    /**
     * Index 0 is the first category tile and 1 the second, matching the order set in onCreateView.
     */
    private void doButtonCategory(int index) {
        Question question = _questions.get(index);

        MediaUtils.playCategory();

        // Dismissed before the callback, so the dialog is already closing when the owner handles
        // the question.
        dismiss();

        if (_delegate != null) {
            _delegate.onQuestionChosen(question);
            // The callback is reached only once
            _delegate = null;
        } else if (getActivity() != null && getActivity() instanceof OnQuestionChosen) {
            ((OnQuestionChosen) getActivity()).onQuestionChosen(question);
        }
    }

    public void setDelegate(OnQuestionChosen delegate) {
        _delegate = delegate;
    }

    /**
     * Tag under which the dialog is added to the fragment manager, so it can be looked up by this
     * name.
     */
    public static String getNameTag() {
        return "choose_category_dialog_fragment";
    }

    public interface OnQuestionChosen {
        void onQuestionChosen(Question question);
        void onQuestionLoadError();
    }
}
