/*
 * Builds the key and value arrays for each server request and hands them to ExternalAccess, which
 * sends the POST and returns the parsed JSON or downloads a file. login and sync both attach the
 * installed app's version name and a fixed "Android" OS string, along with score, premium flag,
 * achievements and stats strings. The ranking, podium and version calls send only their own
 * parameters. The database downloads resolve a target file in the app's database directory and
 * pass the caller's AsyncTask through to ExternalAccess.downloadFile.
 */
package com.synotor.moneyquiz.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;

import com.synotor.moneyquiz.classes.App;

import org.json.JSONObject;

import java.io.File;

public class APIManager {

    /**
     * The keys and values arrays are parallel, so each entry's position must match in both arrays.
     * Country is sent here but not by sync.
     */
    public static JSONObject login(final String idFacebook, final String name, final String email, final String country, final String gameLanguage, final long score, final long scoreWeekly, final int isPremium, final String achievements, final String stats) {
        String version;
        // If the package lookup throws, the literal "NaN" is sent as the version so the request
        // still goes out. Concatenating with "" turns a null versionName into the text "null".
        try {
            PackageInfo packageInfo = App.getContext().getPackageManager().getPackageInfo(App.getContext().getPackageName(), 0);
            version = "" + packageInfo.versionName;
        }catch(Exception e) {
            e.printStackTrace();
            version = "NaN";
        }

        String[] keys = { Constants.POST_KEY_ID_FACEBOOK, Constants.POST_KEY_NAME, Constants.POST_KEY_EMAIL, Constants.POST_KEY_COUNTRY, Constants.POST_KEY_OS, Constants.POST_KEY_VERSION, Constants.POST_KEY_GAME_LANGUAGE, Constants.POST_KEY_SCORE, Constants.POST_KEY_SCORE_WEEKLY, Constants.POST_KEY_ACHIEVEMENTS, Constants.POST_KEY_STATS, Constants.POST_KEY_IS_PREMIUM };
        // Numbers become text through "" + value. For example, score 150000 is sent as "150000",
        // and isPremium is sent as its int value.
        String[] values = { idFacebook, name, email, country, "Android", version, gameLanguage, "" + score, "" + scoreWeekly, achievements, stats, "" + isPremium };
        return ExternalAccess.makePost("/login", keys, values);
    }

    /**
     * Carries the same payload as login, but adds the server-side id first and omits country. It
     * posts to /user instead of /login.
     */
    public static JSONObject sync(final String id, final String idFacebook, final String name, final String email, final String gameLanguage, final long score, final long scoreWeekly, final int isPremium, final String achievements, final String stats) {
        String version;
        try {
            PackageInfo packageInfo = App.getContext().getPackageManager().getPackageInfo(App.getContext().getPackageName(), 0);
            version = "" + packageInfo.versionName;
        }catch(Exception e) {
            e.printStackTrace();
            version = "NaN";
        }

        String[] keys = { Constants.POST_KEY_ID, Constants.POST_KEY_ID_FACEBOOK, Constants.POST_KEY_NAME, Constants.POST_KEY_EMAIL, Constants.POST_KEY_OS, Constants.POST_KEY_VERSION, Constants.POST_KEY_GAME_LANGUAGE, Constants.POST_KEY_SCORE, Constants.POST_KEY_SCORE_WEEKLY, Constants.POST_KEY_ACHIEVEMENTS, Constants.POST_KEY_STATS, Constants.POST_KEY_IS_PREMIUM };
        String[] values = { id, idFacebook, name, email, "Android", version, gameLanguage, "" + score, "" + scoreWeekly, achievements, stats, "" + isPremium };
        return ExternalAccess.makePost("/user", keys, values);
    }

    public static JSONObject getVersion(final String versions) {
        String[] keys = { Constants.POST_KEY_VERSIONS };
        String[] values = { versions };
        return ExternalAccess.makePost("/version", keys, values);
    }

    public static boolean downloadDatabase(Context context, AsyncTask<String, Void, Boolean> task, String language) {
        // The local file name includes the language, so each language gets its own database file.
        // For example, language "en" is stored as WM_MoneyQuiz_Questions_en.
        return downloadFile(context, task, "/update-database", "WM_MoneyQuiz_Questions_" + language, new String[] { Constants.POST_KEY_LANGUAGE }, new String[] { language });
    }

    public static boolean downloadGeneralDatabase(Context context, AsyncTask<String, Void, Boolean> task) {
        // The empty arrays mean the general database request carries no form fields.
        return downloadFile(context, task, "/update-general", "WM_MoneyQuiz_General", new String[] {  }, new String[] {  });
    }

    public static JSONObject ranking(long id, long score, int rankingType, int page) {
        String[] keys = { Constants.POST_KEY_ID, Constants.POST_KEY_SCORE, Constants.POST_KEY_RANKING_TYPE, Constants.POST_KEY_PAGE };
        String[] values = { "" + id, "" + score, "" + rankingType, "" + page };
        return ExternalAccess.makePost("/ranking", keys, values);
    }

    public static JSONObject podium(int page) {
        String[] keys = { Constants.POST_KEY_PAGE };
        String[] values = { "" + page };
        return ExternalAccess.makePost("/podium", keys, values);
    }

    /**
     * getDatabasePath only resolves a path in the app's database directory. Writing the file and
     * deciding success are left to ExternalAccess.downloadFile, whose boolean is returned
     * unchanged.
     */
    private static boolean downloadFile(Context context, AsyncTask<String, Void, Boolean> task, String url, String fileName, String[] keys, String[] values) {
        File file = context.getDatabasePath(fileName);
        return ExternalAccess.downloadFile(url, file, task, keys, values);
    }
}
