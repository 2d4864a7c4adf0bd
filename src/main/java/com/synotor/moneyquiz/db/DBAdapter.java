/*
 * Wraps the app's SQLite database: a main file with the SavedValues name/value table and
 * per-question statistics, with the bundled questions and general files attached as DbQuestions
 * and DbExtras on each open. Callers construct it with a language, call open before any query and
 * close afterwards. The nested helper copies bundled files from assets when their saved versions
 * lag, and rebuilds local tables on a schema change while keeping saved values. SavedValues
 * entries are encrypted on write and decrypted on read. Question, category and achievement queries
 * use tables that SQLite resolves across the attached files.
 */
package com.synotor.moneyquiz.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseArray;

import com.crashlytics.android.Crashlytics;
import com.synotor.moneyquiz.classes.App;
import com.synotor.moneyquiz.objects.Achievement;
import com.synotor.moneyquiz.objects.Category;
import com.synotor.moneyquiz.objects.Question;
import com.synotor.moneyquiz.tasks.SyncTask;
import com.synotor.moneyquiz.utils.FacebookManager;
import com.synotor.moneyquiz.utils.PreferencesManager;
import com.synotor.moneyquiz.utils.TestConnection;
import com.synotor.moneyquiz.utils.Utils;
import com.synotor.security.WMSecurityManager;
import com.synotor.wmanalytics.WMAnalyticsManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DBAdapter
{
    private static final String TAG = "DBAdapter";
    private final Context context;
    private DatabaseHelper dbHelper;
    private SQLiteDatabase db;
    /**
     * Holds the rows captured by onUpgrade so that the onCreate it calls can replay them; it is
     * non-null only between those two calls.
     */
    private ArrayList<ContentValues> savedValues;

    public DBAdapter(Context _context, String language)
    {
        context = _context;
        dbHelper = new DatabaseHelper(context, language);
    }

    /**
     * getWritableDatabase runs onCreate or onUpgrade when needed and then onOpen, so the attach
     * steps have been tried by the time this returns. db is null until this is called, so every
     * query method depends on it.
     */
    public DBAdapter open() throws SQLException
    {
        db = dbHelper.getWritableDatabase();
        return this;
    }

    public void close()
    {
        try
        {
            // Detaching throws when DbQuestions was never attached. It is caught so dbHelper.close
            // still runs.
            db.execSQL("detach database DbQuestions");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        dbHelper.close();
    }

    public void beginTransaction()
    {
        db.beginTransaction();
    }

    /**
     * Commits only when success is true; otherwise endTransaction rolls back everything since
     * beginTransaction.
     */
    public void endTransaction(boolean success)
    {
        if(success)
            db.setTransactionSuccessful();

        db.endTransaction();
    }

    private class DatabaseHelper extends SQLiteOpenHelper
    {
        private final String _language;
        /**
         * Opens the main file DB_NAME at DB_VERSION; the language selects which questions file
         * onOpen copies and attaches.
         */
        DatabaseHelper(Context context, String language)
        {
            super(context, DB.DB_NAME, null,  DB.DB_VERSION);
            _language = language;
        }

        /**
         * Runs on every open, after any onCreate or onUpgrade. For each bundled file it recopies
         * from assets when the saved version is below the constant, then attaches the file. If
         * either step throws, it copies once more and retries the attach. A second failure is only
         * printed, which leaves that alias unattached, so queries on its tables will throw.
         */
        @Override
        public void onOpen(SQLiteDatabase db)
        {
            super.onOpen(db);
            //CHECK FOR QUESTIONS
            try
            {
                // A missing preference reads as 0, which is below the constant, so the first open
                // copies the file.
                int dbLanguageVersion = (Integer) PreferencesManager.getSavedValue("preferences_db_language_version_" + _language, 0);
                if(dbLanguageVersion < DB.DB_QUESTIONS_VERSION)
                    copyDataBase();

                // The attached path is the database path for DB_QUESTIONS_NAME plus an underscore
                // and the language, for example WM_MoneyQuiz_Questions_en for "en", which is the
                // same name copyDataBase writes.
                db.execSQL("attach database '"+ context.getDatabasePath(DB.DB_QUESTIONS_NAME) + "_" + _language +"' as DbQuestions");
            }
            catch (Exception e)
            {
                e.printStackTrace();
                try
                {
                    copyDataBase();
                    db.execSQL("attach database '"+ context.getDatabasePath(DB.DB_QUESTIONS_NAME) + "_" + _language +"' as DbQuestions");
                }
                catch (Exception e2)
                {
                    e2.printStackTrace();
                }
            }

            try
            {
                int dbGeneralVersion = (Integer) PreferencesManager.getSavedValue("preferences_db_general_version", 0);
                if(dbGeneralVersion < DB.DB_GENERAL_VERSION)
                    copyGeneralDataBase();

                db.execSQL("attach database '"+ context.getDatabasePath(DB.DB_GENERAL_NAME) +"' as DbExtras");
            }
            catch (Exception e)
            {
                e.printStackTrace();
                try
                {
                    copyGeneralDataBase();
                    db.execSQL("attach database '"+ context.getDatabasePath(DB.DB_GENERAL_NAME) +"' as DbExtras");
                }
                catch (Exception e2)
                {
                    e2.printStackTrace();
                }
            }
        }

        /**
         * Runs when the main file has no schema yet, or from onUpgrade after its tables are
         * dropped. Copy failures are only printed here. copyDataBase and copyGeneralDataBase save
         * the version preference only after a successful copy, so onOpen will find the old version
         * and copy again.
         */
        @Override
        public void onCreate(SQLiteDatabase db)
        {
            for (String aCREATE_DB : DB.CREATE_DB)
                db.execSQL(aCREATE_DB);

            try
            {
                copyDataBase();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            try
            {
                copyGeneralDataBase();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            for (String anINSERT_DEFAULT : DB.INSERT_DEFAULT) db.execSQL(anINSERT_DEFAULT);

            // Restore values kept from the previous version, without downgrading online versions
            if (savedValues != null)
            {
                for (ContentValues cv : savedValues)
                {
                    // For online-version rows, a larger stored number wins. For example, stored
                    // 170 against saved 164 skips the saved row, while stored 120 against saved
                    // 164 lets the saved row replace it.
                    if(cv.get(DB.DB_SV_COLUMN_NAME).toString().startsWith(DB.DB_FIELD_SETTINGS_ONLINE_VERSION))
                    {
                        Cursor cursor = db.rawQuery("SELECT * FROM " + DB.SAVED_VALUES_TABLE + " WHERE " + DB.DB_SV_COLUMN_NAME + " = ?", new String[]{cv.get(DB.DB_SV_COLUMN_NAME).toString()});
                        if(cursor.moveToFirst())
                        {
                            int storedVersion = cursor.getInt(cursor.getColumnIndex(DB.DB_SV_COLUMN_VALUE));
                            int savedVersion = Integer.parseInt("" + cv.get(DB.DB_SV_COLUMN_VALUE));

                            if(storedVersion > savedVersion)
                            {
                                cursor.close();
                                continue;
                            }
                        }

                        cursor.close();
                    }

                    // REPLACE conflict handling overwrites any row with the same name, so each
                    // saved name ends up with a single row.
                    db.insertWithOnConflict(DB.SAVED_VALUES_TABLE, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                }
                savedValues = null;
            }
        }

        /**
         * Saved values are read only when the old schema is version 6 or later; older schemas are
         * dropped without carrying anything over. Rows are copied exactly as stored, so encrypted
         * values go back encrypted. If reading throws, the error is printed and whatever rows were
         * already collected are still restored.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            if(oldVersion >= 6)
            {
                try
                {
                    Cursor cursorValues = db.rawQuery("SELECT * FROM " + DB.SAVED_VALUES_TABLE, null);
                    if(cursorValues.moveToFirst())
                    {
                        savedValues = new ArrayList<>();

                        while (!cursorValues.isAfterLast())
                        {
                            ContentValues cv = new ContentValues();
                            cv.put(DB.DB_SV_COLUMN_NAME, cursorValues.getString(cursorValues.getColumnIndex(DB.DB_SV_COLUMN_NAME)));
                            cv.put(DB.DB_SV_COLUMN_VALUE, cursorValues.getString(cursorValues.getColumnIndex(DB.DB_SV_COLUMN_VALUE)));
                            savedValues.add(cv);

                            cursorValues.moveToNext();
                        }
                    }
                    cursorValues.close();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            // Each table must be dropped first, because the CREATE statements have no IF NOT
            // EXISTS and would fail on an existing table.
            for (String tableQuery : DB.DB_TABLES) db.execSQL("DROP TABLE IF EXISTS " + tableQuery);

            onCreate(db);
        }

        /**
         * The version preference is written only after realCopyDatabase returns, so a copy that
         * throws keeps the old version and is retried on the next open.
         */
        private void copyDataBase() throws IOException
        {
            realCopyDatabase("mq_questions_" + _language + ".sqlite",DB.DB_QUESTIONS_NAME + "_" + _language);
            PreferencesManager.saveValue(PreferencesManager.PREF_DB_LANGUAGE_VERSION + _language, DB.DB_QUESTIONS_VERSION);
        }

        private void copyGeneralDataBase() throws IOException
        {
            realCopyDatabase("mq_extras_sqlite.sqlite", DB.DB_GENERAL_NAME);
            PreferencesManager.saveValue(PreferencesManager.PREF_DB_GENERAL_VERSION, DB.DB_GENERAL_VERSION);
        }

        /**
         * Streams the asset into the database path in 1024-byte chunks. With append false, any
         * existing file is truncated and fully replaced. The loop ends when read returns 0 or -1.
         */
        private void realCopyDatabase(String dbAssetName, String dbName) throws IOException
        {
            InputStream database = context.getAssets().open(dbAssetName);
            OutputStream databaseOS = new FileOutputStream(context.getDatabasePath(dbName), false);

            byte[] buffer = new byte[1024];
            int length;
            while ((length = database.read(buffer)) > 0)
                databaseOS.write(buffer, 0, length);

            databaseOS.flush();
            databaseOS.close();
            database.close();
        }
    }

    /**
     * Returns the decrypted value for a name, or "" when no row exists. The total and temp score
     * rows, matched by exact name, and the weekly score rows, matched by prefix, also pass through
     * Utils.normalizeScoreString.
     */
    public String getValue(String name)
    {
        Cursor cursor = db.rawQuery("SELECT * FROM " + DB.SAVED_VALUES_TABLE +  " WHERE " + DB.DB_SV_COLUMN_NAME + " = ?;", new String[]{name});

        if(cursor.moveToFirst())
        {
            String value = WMSecurityManager.decryptString(cursor.getString(cursor.getColumnIndex(DB.DB_SV_COLUMN_VALUE )));

            if(name.equals(DB.DB_FIELD_USER_SCORE) || name.equals(DB.DB_FIELD_USER_SCORE_TEMP) || name.startsWith(DB.DB_FIELD_USER_SCORE_TEMP_WEEK))
            {
                value = Utils.normalizeScoreString(value);
            }

            cursor.close();
            return value;
        }

        cursor.close();
        return "";
    }

    //GET VALUES FOR NAMES
    public Bundle getValues(String[] fields)
    {
        Bundle bundle = new Bundle();
        StringBuilder inString = new StringBuilder();
        for (int i = 0; i < fields.length; i++)
        {
            inString.append(i == 0 ? "" : ",").append("?");
            bundle.putString(fields[i], "");
        }
        String name = inString.toString();

        if(!Utils.isEmpty(name))
        {
            Cursor cursorValues = db.rawQuery("SELECT * FROM " + DB.SAVED_VALUES_TABLE + " WHERE " + DB.DB_SV_COLUMN_NAME + " IN (" + name + ");", fields);

            while (cursorValues.moveToNext())
            {
                String value = WMSecurityManager.decryptString(cursorValues.getString(cursorValues.getColumnIndex(DB.DB_SV_COLUMN_VALUE)));
                // The variable name is reused here to hold each row's name, which becomes the
                // Bundle key.
                name = cursorValues.getString(cursorValues.getColumnIndex(DB.DB_SV_COLUMN_NAME));
                if(name.equals(DB.DB_FIELD_USER_SCORE) || name.equals(DB.DB_FIELD_USER_SCORE_TEMP) || name.startsWith(DB.DB_FIELD_USER_SCORE_TEMP_WEEK))
                {
                    value = Utils.normalizeScoreString(value);
                }
                bundle.putString(name, value);
            }

            cursorValues.close();
        }

        return bundle;
    }

    /**
     * Convenience form that starts with a retry count of zero.
     */
    public ArrayList<Question> get2QuestionsWithCategoryArray(int[] categoryIds, int difficulty)
    {
        return get2QuestionsWithCategoryArray(categoryIds, difficulty, 0);
    }

    /**
     * Returns up to two questions of the given difficulty that have no image and are outside both
     * categories in categoryIds, which must hold at least two entries. A row is taken only when
     * its category differs from the last one taken, so the two results never share a category. If
     * the query throws, the app database is recreated and the call is repeated on the new adapter.
     * After three retries the failure is reported and an empty list is returned.
     */
    public ArrayList<Question> get2QuestionsWithCategoryArray(int[] categoryIds, int difficulty, int tryNumber)
    {
        ArrayList<Question> questionsTemp = new ArrayList<>();
        int categoryOne = categoryIds[0];
        int categoryTwo = categoryIds[1];
        Cursor cursor = null;

        try
        {
            // na is the shown count from the statistics table, or 0 for a question with no row
            // there yet. Ordering by na puts the least-shown questions first, with ties in random
            // order.
            cursor = db.rawQuery("SELECT p.*, IFNULL(e.numeroAcertou, 0) as nc, IFNULL(e.numeroApareceu, 0) as na FROM pergunta as p LEFT OUTER JOIN " + DB.ESTATISTICA_TEMP_TABLE + " as e ON p.idPergunta = e.idPergunta WHERE (idDificuldade = '" + difficulty + "' AND Imagem = '' AND idCategoria != '" + categoryOne + "' AND idCategoria != '" + categoryTwo + "') ORDER BY na ASC, RANDOM()", null);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        if(cursor != null)
        {
            if (cursor.moveToFirst())
            {
                int lastCategory = -1;
                while (!cursor.isAfterLast())
                {
                    int questionCategory = cursor.getInt(cursor.getColumnIndex("idCategoria"));
                    if(lastCategory != questionCategory)
                    {
                        questionsTemp.add(Question.initWithCursor(cursor));
                        lastCategory = questionCategory;
                    }

                    if(questionsTemp.size() == 2)
                        break;

                    cursor.moveToNext();
                }
            }

            cursor.close();
        }
        else
        {
            if(tryNumber < 3)
            {
                App.RecreateDB();
                return App.DB().get2QuestionsWithCategoryArray(categoryIds, difficulty, tryNumber + 1);
            }
            else
            {
                WMAnalyticsManager.Companion.sendEvent("ERROR", "DBAdapter", "Unable to open Questions database");
                Crashlytics.log("Unable to open Questions database");
            }
        }

        return questionsTemp;
    }

    /**
     * idsAlreadyThere is inserted into NOT IN exactly as given, so it must be a comma-separated
     * list of ids. Returns the least-shown matching question, with ties broken at random, or null
     * when none is left.
     */
    public Question getQuestionWithCategoryDifficultyAndNotInIds(int category, int difficulty, String idsAlreadyThere)
    {
        Cursor cursor = db.rawQuery("SELECT p.*, IFNULL(e.numeroAcertou, 0) as nc, IFNULL(e.numeroApareceu, 0) as na FROM pergunta as p LEFT OUTER JOIN " + DB.ESTATISTICA_TEMP_TABLE + " as e ON p.idPergunta = e.idPergunta WHERE (idDificuldade = '" + difficulty + "' AND idCategoria = '" + category + "' AND p.idPergunta NOT IN (" + idsAlreadyThere + ") AND Imagem = '') ORDER BY na ASC, RANDOM() LIMIT 1", null);
        if(cursor.moveToFirst())
        {
            Question q = Question.initWithCursor(cursor);
            cursor.close();
            return q;
        }

        cursor.close();
        return null;
    }

    public ArrayList<Integer> getCategoriesIds()
    {
        ArrayList<Integer> categories = new ArrayList<>();

        Cursor cursor = db.rawQuery("SELECT id FROM Category", null);

        while (cursor.moveToNext())
            categories.add(cursor.getInt(cursor.getColumnIndex("id")));

        cursor.close();

        return categories;
    }

    public ArrayList<Category> getCategories()
    {
        ArrayList<Category> categories = new ArrayList<>();

        Cursor cursor = db.rawQuery("SELECT id, NameKey FROM Category", null);

        while (cursor.moveToNext())
            categories.add(Category.initWithCursor(cursor));

        cursor.close();

        return categories;
    }

    /**
     * Returns the NameKey for the id, or "" when no category matches.
     */
    public String getCategoryName(int categoryID)
    {
        String name = "";
        Cursor cursor = db.rawQuery("SELECT NameKey FROM Category WHERE id = '" + categoryID + "'", null);

        if (cursor.moveToNext())
            name = cursor.getString(cursor.getColumnIndex("NameKey"));

        cursor.close();

        return name;
    }

    public ArrayList<Achievement> getAchievements()
    {
        ArrayList<Achievement> achievements = new ArrayList<>();
        // Ordering by Type first keeps achievements of the same type together, in id order.
        Cursor cursor = db.rawQuery("SELECT * FROM Achievement ORDER BY Type, id ASC", null);

        while(cursor.moveToNext())
        {
            achievements.add(Achievement.initWithCursor(cursor));
        }

        cursor.close();
        return achievements;
    }

    /**
     * Parses space-separated id,timestamp pairs. For example, "3,1500 7,1600" gives the IN list
     * '3','7' and the timestamps 3→"1500" and 7→"1600". A null string, or any pair that fails to
     * parse, yields an empty list, because the exception is caught before the result is assigned.
     */
    public ArrayList<Achievement> getAchievementsFromString(String achievementsString)
    {
        ArrayList<Achievement> achievements = new ArrayList<>();
        if(achievementsString == null) return achievements;

        try
        {
            SparseArray<String> timestamps = new SparseArray<>();
            String[] achievementsFromServerString = achievementsString.split(" ");

            String ids = "";
            for(String pair : achievementsFromServerString)
            {
                String [] parts = pair.split(",");
                int achievementId = Integer.parseInt(parts[0]);
                String timestamp = parts[1];

                ids += (ids.equals("") ? "" : ",") + "'" + achievementId + "'";
                timestamps.append(achievementId, timestamp);
            }

            if(!ids.equals(""))
            {
                achievements = getAchievementsIn(ids, timestamps);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return achievements;
    }

    /**
     * Builds the same id list and timestamp map from the idAchievement and Timestamp keys of each
     * JSON object. A missing key or a null array throws inside the try, so an empty list is
     * returned.
     */
    public ArrayList<Achievement> getAchievementsFromJSONArray(JSONArray achievementsJson)
    {
        ArrayList<Achievement> achievements = new ArrayList<>();


        try
        {
            SparseArray<String> timestamps = new SparseArray<>();
            String ids = "";
            for (int i = 0; i < achievementsJson.length(); i++)
            {
                JSONObject jsonObject = achievementsJson.getJSONObject(i);

                int achievementId = jsonObject.getInt("idAchievement");
                String timestamp = jsonObject.getString("Timestamp");

                ids += (ids.equals("") ? "" : ",") + "'" + achievementId + "'";
                timestamps.append(achievementId, timestamp);
            }

            if(!ids.equals(""))
            {
                achievements = getAchievementsIn(ids, timestamps);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return achievements;
    }

    /**
     * ids must already be a quoted SQL list such as '3','7'. Each achievement gets the timestamp
     * stored for its Id; an Id with no entry gets null, as SparseArray.get returns for a missing
     * key.
     */
    public ArrayList<Achievement> getAchievementsIn(String ids, SparseArray<String> timestamps)
    {
        ArrayList<Achievement> achievements = new ArrayList<>();

        try
        {
            Cursor cursor = db.rawQuery("SELECT * FROM Achievement WHERE id IN (" + ids + ")", null);

            while(cursor.moveToNext())
            {
                Achievement a = Achievement.initWithCursor(cursor);
                a.setTimestamp(timestamps.get(a.Id));
                achievements.add(a);
            }

            cursor.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return achievements;
    }

    /**
     * With no ids this returns every achievement; otherwise it calls the typed overload with type
     * 0, which means no type filter.
     */
    public ArrayList<Achievement> getAchievementsNotIn(String ids)
    {
        ArrayList<Achievement> achievements = new ArrayList<>();
        if(Utils.isEmpty(ids))
        {
            achievements = getAchievements();
        }
        else
        {
            achievements = getAchievementsNotIn(ids, 0);
        }

        return achievements;
    }

    /**
     * A type of 0 matches any type; any other value adds a Type condition. With empty ids, no NOT
     * IN clause is built, and the method returns all achievements, or all of the given type.
     */
    public ArrayList<Achievement> getAchievementsNotIn(String ids, int type)
    {
        ArrayList<Achievement> achievements = new ArrayList<>();
        if(Utils.isEmpty(ids))
        {
            if(type == 0)
                achievements = getAchievements();
            else
                achievements = getAchievementsForType(type);
        }
        else
        {
            try
            {
                String filterByType = "";
                if(type != 0)
                {
                    filterByType = " AND Type = '" + type + "'";
                }

                Cursor cursor = db.rawQuery("SELECT * FROM Achievement WHERE id NOT IN (" + ids + ")" + filterByType, null);

                while(cursor.moveToNext())
                {
                    achievements.add(Achievement.initWithCursor(cursor));
                }

                cursor.close();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        return achievements;
    }

    /**
     * Returns the first achievement of the type in query order, or null when there is none or the
     * query throws.
     */
    public Achievement getAchievementForType(int type)
    {
        Achievement achievement = null;

        try
        {
            Cursor cursor = db.rawQuery("SELECT * FROM Achievement WHERE Type = '" + type + "'", null);

            if(cursor.moveToNext())
            {
                achievement = Achievement.initWithCursor(cursor);
            }

            cursor.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return achievement;
    }

    public ArrayList<Achievement> getAchievementsForType(int type)
    {
        ArrayList<Achievement> achievements = new ArrayList<>();

        try
        {
            Cursor cursor = db.rawQuery("SELECT * FROM Achievement WHERE Type = '" + type + "'", null);

            while(cursor.moveToNext())
            {
                achievements.add(Achievement.initWithCursor(cursor));
            }

            cursor.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return achievements;
    }

    /**
     * The value comes before the name in the arguments. The value is encrypted and replaces any
     * existing row with that name.
     */
    public void insertValue(String value, String name)
    {
        ContentValues cvValues = new ContentValues();
        cvValues.put(DB.DB_SV_COLUMN_NAME, name);
        cvValues.put(DB.DB_SV_COLUMN_VALUE, WMSecurityManager.encryptString(value));
        db.insertWithOnConflict(DB.SAVED_VALUES_TABLE, null, cvValues, SQLiteDatabase.CONFLICT_REPLACE);
    }

    //INSERT VALUES WITH ARRAYS OF NAMES AND VALUES
    public void insertValues(String[] names, String[] values)
    {
        beginTransaction();
            for (int i = 0; i < names.length; i++)
            {
                if(i < values.length)
                {
                    // Save values encrypted
                    db.execSQL("INSERT OR REPLACE INTO " + DB.SAVED_VALUES_TABLE + "(" + DB.DB_SV_COLUMN_NAME + ", " + DB.DB_SV_COLUMN_VALUE + ") VALUES(?, ?)", new String[]{names[i], WMSecurityManager.encryptString(values[i])});

                }
            }
        endTransaction(true);
    }

    /**
     * Stores each entry under the online-version prefix plus an underscore and the key. For
     * example, en→165 writes the row db_field_online_version_en with the value "165".
     */
    public void updateVersions(HashMap<String, Integer> versions)
    {
        ArrayList<String> names = new ArrayList<>();
        ArrayList<String> values = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : versions.entrySet())
        {
            names.add(DB.DB_FIELD_SETTINGS_ONLINE_VERSION + "_" + entry.getKey());
            values.add(""+ entry.getValue());
        }

        insertValues(names.toArray(new String[names.size()]), values.toArray(new String[values.size()]));
    }

    /**
     * Adds one showing, and one correct answer when isCorrect, both to the question table and to
     * the local statistics table. The COUNT query decides whether to update an existing statistics
     * row or insert a first one with counts 1 and 1 or 0.
     */
    public void updateQuestionStats(int id, boolean isCorrect)
    {
        //UPDATE QUESTIONS STATS
        db.execSQL("UPDATE pergunta SET numeroApareceu = numeroApareceu + 1" + (isCorrect ? " , numeroCerto = numeroCerto + 1 " : "") + " WHERE idPergunta = '" + id + "'");

        boolean exists = false;
        Cursor cursorQuestionStats = db.rawQuery("SELECT COUNT(idPergunta) as count FROM " + DB.ESTATISTICA_TEMP_TABLE + " WHERE idPergunta = '" + id + "'", null);

        if(cursorQuestionStats.moveToFirst())
        {
            exists = cursorQuestionStats.getInt(cursorQuestionStats.getColumnIndex("count")) > 0;
        }
        cursorQuestionStats.close();

        //UPDATE QUESTIONS TEMPS
        if(exists)
        {
            db.execSQL("UPDATE " + DB.ESTATISTICA_TEMP_TABLE + " SET numeroApareceu = numeroApareceu + 1" + (isCorrect ? " , numeroAcertou = numeroAcertou + 1 " : "") + " WHERE idPergunta = '" + id + "'");
        }
        else
        {
            //INSERT THE NEW ONE
            db.execSQL("INSERT INTO " + DB.ESTATISTICA_TEMP_TABLE + "(idPergunta, numeroApareceu, numeroAcertou) VALUES('" + id + "', '1', " + (isCorrect ? "'1'" : "'0'") + ")");
        }
    }

    /**
     * Adds pointsToAdd to the stored decimal value; an empty stored value, or one of 0 or below,
     * counts as nothing. For example, "250" plus 40 gives "290", and "-5" plus 40 gives "40".
     */
    private String incrementScore(String value, long pointsToAdd)
    {
        if(!Utils.isEmptyDB(value))
        {
            long valueL = Long.parseLong(value);
            if(valueL > 0L)
            {
                pointsToAdd += valueL;
            }
        }

        return "" + pointsToAdd;
    }

    /**
     * Adds score to the total, temp and current-week rows; scores below 1 are ignored. All three
     * rows are read in one getValues call, incremented with incrementScore and written in one
     * insertValues transaction. The week key uses the current week of the year.
     */
    public void updateCurrentScore(long score, boolean sync)
    {
        if(score < 1L)
            return;

        Bundle scoreBundle = getValues(new String[] {DB.DB_FIELD_USER_SCORE, DB.DB_FIELD_USER_SCORE_TEMP, DB.DB_FIELD_USER_SCORE_TEMP_WEEK + Calendar.getInstance().get(Calendar.WEEK_OF_YEAR), DB.DB_FIELD_USER_ID});
        insertValues(new String[] {DB.DB_FIELD_USER_SCORE, DB.DB_FIELD_USER_SCORE_TEMP, DB.DB_FIELD_USER_SCORE_TEMP_WEEK + Calendar.getInstance().get(Calendar.WEEK_OF_YEAR)}, new String[] {incrementScore(scoreBundle.getString(DB.DB_FIELD_USER_SCORE), score), incrementScore(scoreBundle.getString(DB.DB_FIELD_USER_SCORE_TEMP), score), incrementScore(scoreBundle.getString(DB.DB_FIELD_USER_SCORE_TEMP_WEEK + Calendar.getInstance().get(Calendar.WEEK_OF_YEAR)), score)});

        //START A SYNC TO UPDATE ONLINE
        if(sync && !Utils.isEmptyDB(scoreBundle.getString(DB.DB_FIELD_USER_ID)) && TestConnection.test())
        {
            new SyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Clears the username, user id, Facebook id and cover photo, and resets the temp and
     * current-week scores to "0"; the total score row is left unchanged. The values go through
     * insertValues, so they are stored encrypted like other values.
     */
    public void logout()
    {
        insertValues(new String[] {DB.DB_FIELD_USER_USERNAME,
                DB.DB_FIELD_USER_ID,
                DB.DB_FIELD_USER_FACEBOOK_ID,
                DB.DB_FIELD_USER_SCORE_TEMP,
                DB.DB_FIELD_USER_SCORE_TEMP_WEEK + Calendar.getInstance().get(Calendar.WEEK_OF_YEAR),
                DB.DB_FIELD_USER_COVER_PHOTO},
                new String[] {"","","","0","0",""});

        FacebookManager.logout();
    }
}
