/*
 * Quiz question loaded from a database row, with one right and three wrong answers. getAnswers
 * builds a shuffled answer list once and caches it, and getRightAnswerIndex reads that list, so
 * getAnswers must run first. Answers are checked by comparing their text with the right answer.
 */
package com.synotor.moneyquiz.objects;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Random;

public class Question {
    private int _id;
    private int _difficulty;
    private int _category;
    private String _question;
    private ArrayList<String> _answers;
    private String _answerRight;
    private String _answerWrong1;
    private String _answerWrong2;
    private String _answerWrong3;
    private int _rightAnswerIndex;

    /**
     * Private, so instances come only from initWithCursor.
     */
    private Question() {}

    /**
     * Reads the id, text, answers, difficulty and category ids from the cursor's current row.
     */
    static public Question initWithCursor(Cursor cursor) {
        Question question = new Question();

        question._id = cursor.getInt(cursor.getColumnIndex("idPergunta"));
        question._question  = cursor.getString(cursor.getColumnIndex("Pergunta"));
        question._answerRight  = cursor.getString(cursor.getColumnIndex("Resposta_correta"));
        question._answerWrong1 = cursor.getString(cursor.getColumnIndex("Resposta_errada_1"));
        question._answerWrong2 = cursor.getString(cursor.getColumnIndex("Resposta_errada_2"));
        question._answerWrong3 = cursor.getString(cursor.getColumnIndex("Resposta_errada_3"));
        question._difficulty = cursor.getInt(cursor.getColumnIndex("idDificuldade"));
        question._category = cursor.getInt(cursor.getColumnIndex("idCategoria"));

        return question;
    }

    public int id() {
        return _id;
    }

    public int difficulty() {
        return _difficulty;
    }

    public int category() {
        return _category;
    }

    public String questionText() {
        return _question;
    }

    /**
     * The list is built only on the first call; on later calls removeAnswers is ignored and the
     * cached list is returned.
     */
    public ArrayList<String> getAnswers(int removeAnswers) {
        if (_answers == null) {
            _answers = new ArrayList<String>();
            ArrayList<String> randomAnswers = new ArrayList<String>();
            randomAnswers.add(_answerWrong1);
            randomAnswers.add(_answerWrong2);
            randomAnswers.add(_answerWrong3);
            Random random = new Random();
            random.setSeed(System.currentTimeMillis());
            // 2 removes two wrong answers, 3 removes one
            switch (removeAnswers) {
                // Case 2 falls through into case 3, which is how it removes two; the list ends
                // with 2 choices for 2, 3 choices for 3, and all 4 for any other value.
                case 2:
                    randomAnswers.remove(random.nextInt(randomAnswers.size()));
                case 3:
                    randomAnswers.remove(random.nextInt(randomAnswers.size()));
            }
            randomAnswers.add(_answerRight);
            int position = 0;
            // Draws the remaining answers at random without replacement. position tracks
            // each answer's output position. If a wrong answer has the same text as the right one,
            // the last match wins.
            while (randomAnswers.size()>0) {
                int i = random.nextInt(randomAnswers.size());
                if (randomAnswers.get(i).equals(_answerRight)) {
                    _rightAnswerIndex = position;
                }
                _answers.add(randomAnswers.get(i));
                randomAnswers.remove(i);
                position++;
            }
        }
        return _answers;
    }

    /**
     * Needs getAnswers first, since otherwise _answers is null and the loop throws
     * NullPointerException. It scans from index 0, so with duplicate texts it returns the first
     * match and overwrites the index getAnswers stored.
     */
    public int getRightAnswerIndex() {
        for (int i = 0; i < _answers.size(); i ++) {
            String answer = _answers.get(i);
            if (answer.equals(_answerRight)) {
                _rightAnswerIndex = i;
                break;
            }
        }
        return _rightAnswerIndex;
    }

    /**
     * Compares text, not position; a null answer throws NullPointerException.
     */
    public boolean isAnswerCorrect(String answer) {
        return answer.equals(_answerRight);
    }
}
