/*
 * Persists settings, game statistics, locale choices and prices in the default SharedPreferences,
 * storing every value as a string encrypted by WMSecurityManager. saveValue is the single write
 * path: it turns booleans into "1" or "0", converts any value to text and encrypts it.
 * getSavedValue is the single read path, and it uses the class of the default it is given to
 * choose how to parse the decrypted text. The typed helpers for sound, music, premium, level,
 * language and stats wrap those two, so a key must be read with a default of a type that can parse
 * what was written. The locale helpers capture the device locale once and then keep returning the
 * saved copy.
 */
package com.synotor.moneyquiz.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.synotor.moneyquiz.R;
import com.synotor.moneyquiz.classes.App;
import com.synotor.security.WMSecurityManager;
import com.synotor.wmads.WMAdManager;

import java.util.Locale;

public class PreferencesManager {
	
    public final static String PREF_GENERAL_FIRST_RUN = "preferences_general_first_run";
    public final static String PREF_GENERAL_FIRST_GAME = "preferences_general_first_game";
    public final static String PREF_GENERAL_DID_SUBSCRIBE_PARSE = "preferences_general_did_subscribe_parse";
    public final static String PREF_GENERAL_LAST_PARSE_UPDATE = "preferences_general_last_parse_update";
    /**
     * Ends in an underscore, like the per-category stats keys, which this class completes by
     * appending a category number.
     */
    public final static String PREF_DB_LANGUAGE_VERSION = "preferences_db_language_version_";
    public final static String PREF_DB_GENERAL_VERSION = "preferences_db_general_version";
    
    /**
     * Private, so the premium flag is written only by setIsPremium and read only by IsPremium.
     */
    private final static String PREF_IS_PREMIUM = "preferences_is_premium";
    
    
    public final static String PREF_STATS_CURRENT_LEVEL = "preferences_stats_current_level";
    public final static String PREF_STATS_LOST_LAST_QUESTION = "preferences_stats_lost_last_question";
    public final static String PREF_STATS_LOST_LAST_QUESTION_ONLINE = "preferences_stats_lost_last_question_online";
    public final static String PREF_STATS_LOST_FIRST_QUESTION = "preferences_stats_lost_first_question";
    public final static String PREF_STATS_LOST_FIRST_QUESTION_ONLINE = "preferences_stats_lost_first_question_online";
    public final static String PREF_STATS_GAMES_TOTAL = "preferences_stats_games_total";
    public final static String PREF_STATS_GAMES_TOTAL_ONLINE = "preferences_stats_games_total_online";
    public final static String PREF_STATS_GAMES_WON = "preferences_stats_games_won";
    public final static String PREF_STATS_GAMES_WON_ONLINE = "preferences_stats_games_won_online";
    public final static String PREF_STATS_GAMES_PERFECT = "preferences_stats_games_perfect";
    public final static String PREF_STATS_GAMES_PERFECT_ONLINE = "preferences_stats_games_perfect_online";
    /**
     * Prefix key: forceStatsForCategory and cleanStats append the category number 1 to 6, giving
     * for example "preferences_stats_question_correct_3".
     */
    public final static String PREF_STATS_QUESTION_CORRECT = "preferences_stats_question_correct_";
    public final static String PREF_STATS_QUESTION_CORRECT_ONLINE = "preferences_stats_question_correct_online_";
    public final static String PREF_STATS_QUESTION_TOTAL = "preferences_stats_question_total_";
    public final static String PREF_STATS_QUESTION_TOTAL_ONLINE = "preferences_stats_question_total_online_";
    
    public final static String PREF_STATS_PODIUM = "preferences_stats_podium_";
    
    public final static String PREF_GAME_CLOCK_START_TIME = "preferences_game_clock_start_time";
    private static final String PREF_SOUND = "preferences_sound";
    private static final String PREF_MUSIC = "preferences_music";
    
    public final static String USER_PREFS_ORIGINAL_LOCALE_CONFIG_COUNTRY = "user_prefs_original_locale_config_country";
    public final static String USER_PREFS_ORIGINAL_LOCALE_CONFIG_LANGUAGE = "user_prefs_original_locale_config_language";
    
    public final static String PREF_LANGUAGE = "preferences_language";
    
    
    public final static String PREF_IN_APP_MORE_LIVES_PRICE = "preferences_in_app_more_lives_price";
    public final static String PREF_IN_APP_INFINITE_LIVES_PRICE = "preferences_in_app_infinite_lives_price";
    public final static String PREF_IN_APP_RECHARGE_PRICE = "preferences_in_app_recharge_price";
    public final static String PREF_IN_APP_EVEN_MORE_LIVES_PRICE = "preferences_in_app_even_more_lives_price";
    

    public final static String[] SUPPORTED_LANGUAGES = {"br", "de", "en", "es", "fr", "gr", "it", "nl", "pl", "pt", "ro"};
    
    public static void forceStatsForCategory( long _qtty )
    {
    	// Categories run from 1 through 6. Correct and total are both set to _qtty, for both
    	// offline and online keys, so each category's correct count equals its total.
    	for( int i=1 ; i<= 6 ; i++ ) 
     	{
    		PreferencesManager.saveValue(PreferencesManager.PREF_STATS_QUESTION_CORRECT+i, _qtty);
    		PreferencesManager.saveValue(PreferencesManager.PREF_STATS_QUESTION_CORRECT_ONLINE+i, _qtty);
    		PreferencesManager.saveValue(PreferencesManager.PREF_STATS_QUESTION_TOTAL+i, _qtty);
    		PreferencesManager.saveValue(PreferencesManager.PREF_STATS_QUESTION_TOTAL_ONLINE+i, _qtty);
     	}
    }
    
    public static void cleanStats()
    {
    	// Written as 0L, matching the long values that forceStatsForCategory stores under the
    	// per-category keys below.
    	PreferencesManager.saveValue(PreferencesManager.PREF_STATS_GAMES_TOTAL, 0L);
    	PreferencesManager.saveValue(PreferencesManager.PREF_STATS_GAMES_TOTAL_ONLINE, 0L);
    	
    	PreferencesManager.saveValue(PreferencesManager.PREF_STATS_LOST_LAST_QUESTION_ONLINE, 0L);
    	PreferencesManager.saveValue(PreferencesManager.PREF_STATS_LOST_LAST_QUESTION, 0L);
    	
    	PreferencesManager.saveValue(PreferencesManager.PREF_STATS_GAMES_WON, 0L);
    	PreferencesManager.saveValue(PreferencesManager.PREF_STATS_GAMES_WON_ONLINE, 0L);
    	
    	PreferencesManager.saveValue(PreferencesManager.PREF_STATS_LOST_FIRST_QUESTION, 0L);
    	PreferencesManager.saveValue(PreferencesManager.PREF_STATS_LOST_FIRST_QUESTION_ONLINE, 0L);
    	
    	PreferencesManager.saveValue(PreferencesManager.PREF_STATS_GAMES_PERFECT, 0L);
    	PreferencesManager.saveValue(PreferencesManager.PREF_STATS_GAMES_PERFECT_ONLINE, 0L);   	
    	
     	for( int i=1 ; i<= 6 ; i++ ) 
     	{
     		PreferencesManager.saveValue(PreferencesManager.PREF_STATS_QUESTION_CORRECT+i, 0L);
     		PreferencesManager.saveValue(PreferencesManager.PREF_STATS_QUESTION_CORRECT_ONLINE+i, 0L);
     		PreferencesManager.saveValue(PreferencesManager.PREF_STATS_QUESTION_TOTAL+i, 0L);
     		PreferencesManager.saveValue(PreferencesManager.PREF_STATS_QUESTION_TOTAL_ONLINE+i, 0L);
     	}
    }

	
	public static void setIsPremium( boolean _value )
    {
		PreferencesManager.saveValue(PREF_IS_PREMIUM, _value );
		// The ad manager gets the value read back through getSavedValue, which is the stored value
		// after the encryption round trip rather than the argument itself.
		WMAdManager.Companion.setPremium(IsPremium());
    }

	public static boolean IsPremium()
    {
    	// The Boolean default makes getSavedValue return a Boolean, which makes this cast hold.
    	// With nothing stored, the result is false.
    	return (Boolean)PreferencesManager.getSavedValue(PREF_IS_PREMIUM, false );		
    }
    
    public static void setSoundSettings(boolean _soundSettings) {
    	PreferencesManager.saveValue(PREF_SOUND,_soundSettings );
    		
	}
    public static boolean canPlaySound() {
        // With nothing stored, the true default is looked up as "1", matches itself, skips
        // decryption and parses back to true, so sound is on until the user turns it off.
        return (Boolean)PreferencesManager.getSavedValue(PREF_SOUND, true);
    }
    
    
    public static void setMusicSettings(boolean _musicSettings ) {
    	PreferencesManager.saveValue(PREF_MUSIC,_musicSettings );
		
	}
    public static boolean canPlayMusic() {
        return (Boolean)PreferencesManager.getSavedValue(PREF_MUSIC, true);
    }

	public static String originalLocaleCountry()
    {    	
    	String locale = (String)PreferencesManager.getSavedValue(USER_PREFS_ORIGINAL_LOCALE_CONFIG_COUNTRY, "" );
    	
    	// The device country is captured on the first call and saved, so later calls return that
    	// first value even after the device locale changes. An empty device country looks the same
    	// as "not stored", so it is captured again on the next call.
    	if (locale.equals(""))
    	{    		
    		saveValue(USER_PREFS_ORIGINAL_LOCALE_CONFIG_COUNTRY, Locale.getDefault().getCountry() );    	
    		locale = Locale.getDefault().getCountry();
    	}
    	
    	return locale;
    }
    
    public static Locale originalLocaleObject()
    {
    	// Unlike the methods around it, this returns the current default locale, not a saved one.
    	return Locale.getDefault();
    }
    
	/**
	 * Same capture-once rule as originalLocaleCountry, applied to the language.
	 */
	public static String originalLocaleLanguage()
    {
    	String language = (String)PreferencesManager.getSavedValue(USER_PREFS_ORIGINAL_LOCALE_CONFIG_LANGUAGE, "" );
    	
    	if (language.equals(""))
    	{    		
    		saveValue(USER_PREFS_ORIGINAL_LOCALE_CONFIG_LANGUAGE, Locale.getDefault().getLanguage() );    	
    		language = Locale.getDefault().getLanguage();
    	}
    	
    	return language;
    }
	
	public static void setLanguage(String language)
	{
		PreferencesManager.saveValue(PREF_LANGUAGE, language );		
	}
	
	public static int getCurrentLevel()
    {
		// The level starts at 1 when nothing is saved. setCurrentLevel stores an int, which
		// matches the Integer default used here.
		return (Integer)PreferencesManager.getSavedValue(PREF_STATS_CURRENT_LEVEL, 1);
    }
	
	public static void setCurrentLevel(int _level)
	{
		PreferencesManager.saveValue(PREF_STATS_CURRENT_LEVEL, _level );
	}
	
	public static String getLanguage()
	{
		// Without a saved choice, this falls back to the device language on every call without
		// saving it.
		return (String)PreferencesManager.getSavedValue(PREF_LANGUAGE, Locale.getDefault().getLanguage() );
	}
	
	public static String getLanguageShort()
	{
		String lang = getLanguage();		
		// Drops any region part: "en_US" gives "en", while "fr" gives "fr" because split returns
		// the whole string as its only element.
		String[] separated = lang.split("_");		
		return (separated.length > 0) ? separated[0] : lang;		
	}
	
	public static int getLanguageFlag()
	{
		String lang = getLanguage();
		
		// Matching is exact and case-sensitive. "en_UK" and "en_US" get their own flags, while
		// plain "en" or any unlisted code falls to the default.
		switch (lang)
		{
			case "br" : return R.drawable.icn_flag_br;
			case "de" : return R.drawable.icn_flag_de;
			case "en_UK" : return R.drawable.icn_flag_uk;
			case "en_US" : return R.drawable.icn_flag_en;			
			case "es" : return R.drawable.icn_flag_es;
			case "fr" : return R.drawable.icn_flag_fr;
			case "gr" : return R.drawable.icn_flag_gr;
			case "it" : return R.drawable.icn_flag_it;
			case "nl" : return R.drawable.icn_flag_nl;
			case "pl" : return R.drawable.icn_flag_pl;
			case "pt" : return R.drawable.icn_flag_pt;
			case "ro" : return R.drawable.icn_flag_ro;
			default : return R.drawable.icn_flag_en;			
		}
		
	}
	
	public static int getLanguageWorldFlag(String lang)
	{
		if (lang != null)
		{
			String[] separated = lang.split("_");
			
			if (separated.length > 1)
			{
				// The region part names the drawable, so "en_US" looks up "world_flag_us".
				String code = separated[1].toLowerCase(Locale.ENGLISH);
				
				int resInt = App.getMyResources().getIdentifier("world_flag_" + code, "drawable",
						App.getContext().getPackageName());
				
				// getIdentifier returns 0 when no such drawable exists. A missing flag, a null
				// code or a code without an underscore all end at world_flag_ww.
				if (resInt > 0)
				{
					return resInt;
				}
			}
		}
		
		return R.drawable.world_flag_ww;
	}
	
	 
	public static Object getSavedValue(String key, Object defaultValue) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(App.getContext());
        // booleans are stored as "1" / "0"
        Object storedDefault = defaultValue;
        if (defaultValue instanceof Boolean)
        {
        	storedDefault = ((Boolean)defaultValue) ? "1" : "0";
        } 
        Object value;
        try 
        { 	
        	String decryptedValue = prefs.getString(key, storedDefault+"");
        	// the unencrypted default is returned when nothing was stored yet
        	if (!decryptedValue.equals(storedDefault+""))
        	{
        		decryptedValue = WMSecurityManager.decryptString(decryptedValue);
        	}
            // The class of the default picks the parser. A default of any class not listed, such
            // as Double, yields null.
            if (defaultValue instanceof String) {
                value = decryptedValue;
            } 
            else if (defaultValue instanceof Float) {
                value = Float.parseFloat(decryptedValue);
            } 
            else if (defaultValue instanceof Integer) {
                value = Integer.parseInt(decryptedValue);
            } 
            else if (defaultValue instanceof Long) {
                value = Long.parseLong(decryptedValue);
            }
            else if (defaultValue instanceof Boolean) {
                value = decryptedValue.equals("1") ? true : false;
            }
            else {
                value = null;
            }
        } 
        catch (Exception e) 
        {
        	// A failure from decryption or parsing overwrites the key with the default and then
        	// reads again. That second read decrypts the freshly encrypted default.
        	saveValue(key, defaultValue);
        	value = getSavedValue(key, defaultValue);
        }
 
        return value;
    }
 
    public static void saveValue(String key, Object value) {
        SharedPreferences.Editor editPrefsPage = PreferenceManager
                .getDefaultSharedPreferences(App.getContext()).edit();
        
        if (value instanceof Boolean)
        {
        	value = ((Boolean)value) ? "1" : "0";
        }
        
        // Other values are stored by string concatenation, so numbers keep their decimal text and
        // a null becomes "null". getSavedValue later parses this text according to the default's
        // class.
        editPrefsPage.putString(key, WMSecurityManager.encryptString(value+""));
        // commit writes to storage before returning, unlike apply.
        editPrefsPage.commit();
    }

}
