/*
 * Constants for the app's SQLite storage: the main database file name, the names of the two
 * bundled database files copied beside it, version numbers, the local table definitions, and the
 * row names used as keys in the SavedValues table. DBAdapter reads all of them. The table list and
 * the create list are used together when the schema is rebuilt. getDefaultOnlineVersion supplies a
 * starting version string for each language code.
 */
package com.synotor.moneyquiz.db;

public class DB
{
    public static final String DB_NAME = "WM_MoneyQuiz";
    public static final String DB_QUESTIONS_NAME = "WM_MoneyQuiz_Questions";
    public static final String DB_GENERAL_NAME = "WM_MoneyQuiz_General";
    public static final String DB_SV_COLUMN_NAME = "Name";
    public static final String DB_SV_COLUMN_VALUE = "Value";
    /**
     * Raising DB_VERSION makes DBAdapter drop and recreate the local tables. The other two
     * versions are compared with versions saved in preferences to decide when the bundled files
     * are copied again.
     */
    public static final int DB_VERSION = 8;
    public static final int DB_QUESTIONS_VERSION = 7;
    public static final int DB_GENERAL_VERSION = 10;

    //CREATE TABLES
    public static final String SAVED_VALUES_TABLE = "SavedValues";
    /**
     * Name is the primary key, so inserts with REPLACE conflict handling overwrite the existing
     * row for a name.
     */
    private static final String SAVED_VALUES_CREATE = "CREATE TABLE '"+ SAVED_VALUES_TABLE +"' ( " +
            "'"+ DB_SV_COLUMN_NAME +"' text primary key, " +
            "'" + DB_SV_COLUMN_VALUE+ "' text);";
    public static final String ESTATISTICA_TEMP_TABLE = "estatisticas_temp";
    /**
     * One row per question with how often it was shown and answered correctly; question queries
     * left-join this table and order by the shown count.
     */
    private static final String ESTATISTICA_TEMP_CREATE = "CREATE TABLE '"+ ESTATISTICA_TEMP_TABLE +"' ( 'idPergunta' integer primary key, " +
            "'numeroApareceu' integer, " +
            "'numeroAcertou' integer);";

    /**
     * This list must stay in step with CREATE_DB, because onUpgrade drops each table named here
     * and onCreate then runs each statement there.
     */
    public static final String[] DB_TABLES = {ESTATISTICA_TEMP_TABLE,
            SAVED_VALUES_TABLE};

    public static final String[] CREATE_DB = {ESTATISTICA_TEMP_CREATE,
            SAVED_VALUES_CREATE};

    public static String[] INSERT_DEFAULT = {
    };

    //APP STUFF
    public static final String DB_FIELD_USER_ID = "db_field_user_id";
    public static final String DB_FIELD_STRING_FORMAT = "#&NUM&#";
    public static final String DB_FIELD_SETTINGS_ONLINE_VERSION = "db_field_online_version";
    public static final String DB_FIELD_USER_FACEBOOK_ID = "db_field_facebook_id";
    public static final String DB_FIELD_NEXT_UPDATE = "db_field_next_update";
    public static final String DB_FIELD_USER_USERNAME = "db_field_username";
    public static final String DB_FIELD_USER_SCORE = "db_field_score";
    public static final String DB_FIELD_USER_SCORE_TEMP = "db_field_score_temp";
    /**
     * Used as a prefix: the current week of the year is appended, so week 12 uses the row
     * db_field_score_week12.
     */
    public static final String DB_FIELD_USER_SCORE_TEMP_WEEK = "db_field_score_week";
    public static final String DB_FIELD_USER_COUNTRY = "db_field_user_country";
    public static final String DB_FIELD_USER_ACHIEVEMENTS = "db_field_achievements";
    public static final String DB_FIELD_USER_EMAIL = "db_field_user_email";
    public static final String DB_FIELD_USER_LIFE_BONUS = "db_field_user_life_bonus";
    public static final String DB_FIELD_USER_COVER_PHOTO = "db_field_user_cover_photo";
    public static final String DB_FIELD_INAPP_IS_PREMIUM = "db_field_is_premium";

    /**
     * Returns the built-in version for a language code as a decimal string; a code not listed
     * returns "0".
     */
    public static String getDefaultOnlineVersion(String language)
    {
        int returnValue = 0;
        switch (language)
        {
            case "en":
                returnValue = 164;
                break;
            case "fr":
                returnValue = 121;
                break;
            case "pt":
                returnValue = 211;
                break;
            case "br":
                returnValue = 120;
                break;
            case "es":
                returnValue = 170;
                break;
            case "gr":
                returnValue = 27;
                break;
            case "it":
                returnValue = 129;
                break;
            case "ro":
                returnValue = 29;
                break;
            case "pl":
                returnValue = 52;
                break;
            case "de":
                returnValue = 117;
                break;
            case "nl":
                returnValue = 43;
                break;
        }
        return "" + returnValue;
    }
}
