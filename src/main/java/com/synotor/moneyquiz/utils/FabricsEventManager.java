/*
 * Reports game progress to Answers analytics: a level start event with the level name for each
 * game, and a level end event or a custom Quit event when it ends. A loss is logged as "Lost" with
 * score 0 and the question number, a win as "Won" with its score, and a quit with both question
 * and score attributes.
 */
package com.synotor.moneyquiz.utils;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.crashlytics.android.answers.LevelEndEvent;
import com.crashlytics.android.answers.LevelStartEvent;

public class FabricsEventManager 
{

	public static void eventGameStart(String levelName)
	{
		LevelStartEvent levelStartEvent = new LevelStartEvent();
		levelStartEvent.putLevelName(levelName);
		Answers.getInstance().logLevelStart(levelStartEvent);
	}
	
	public static void eventGameLost(long question)
	{
		LevelEndEvent levelEndEvent = new LevelEndEvent();
		levelEndEvent.putLevelName("Lost");
		levelEndEvent.putScore(0);
		levelEndEvent.putSuccess(false);
		levelEndEvent.putCustomAttribute("Question", question);
		Answers.getInstance().logLevelEnd(levelEndEvent);
	}
	
	public static void eventGameWon(long score)
	{
		LevelEndEvent levelEndEvent = new LevelEndEvent();
		levelEndEvent.putLevelName("Won");
		levelEndEvent.putScore(score);
		levelEndEvent.putSuccess(true);
		Answers.getInstance().logLevelEnd(levelEndEvent);
	}
	
	public static void eventGameQuit(long score, long question)
	{
		CustomEvent customEvent = new CustomEvent("Quit");
		customEvent.putCustomAttribute("Question", question);
		customEvent.putCustomAttribute("Score", score);
		Answers.getInstance().logCustom(customEvent);
	}
}
