/*
 * Shows a leaderboard screen that switches between world, weekly and podium rankings and lets the
 * user open a player's profile or load further pages. RankingObject caches, per ranking type, the
 * fetched lists, the scroll position, the page number and the server's item total; every getter
 * and setter on it acts on whichever type is current. RankingTask runs a sync, reads the user id
 * and score from the local database, calls the API on a background thread, parses the JSON, then
 * stores the result in RankingObject and rebuilds the list adapter on the UI thread. The chosen
 * type is persisted in preferences and restored when a RankingObject is created. A preference
 * change with one specific key discards all cached data and reloads, deferred until onResume if
 * the screen is not resumed.
 */
package com.synotor.moneyquiz;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.synotor.moneyquiz.adapter.PodiumListAdapter;
import com.synotor.moneyquiz.adapter.UserListAdapter;
import com.synotor.moneyquiz.classes.App;
import com.synotor.moneyquiz.classes.SuperActivity;
import com.synotor.moneyquiz.objects.Category;
import com.synotor.moneyquiz.objects.Podium;
import com.synotor.moneyquiz.objects.User;
import com.synotor.moneyquiz.tasks.SyncTask;
import com.synotor.moneyquiz.utils.APIManager;
import com.synotor.moneyquiz.utils.MediaUtils;
import com.synotor.moneyquiz.utils.PopUp;
import com.synotor.moneyquiz.utils.PreferencesManager;
import com.synotor.moneyquiz.utils.TestConnection;
import com.synotor.moneyquiz.utils.Utils;
import com.synotor.wmanalytics.WMAnalyticsManager;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Receives taps on users and the podium expand request from the two list adapters, and preference
 * changes that can reset the cached rankings.
 */
public class RankingActivity extends SuperActivity implements UserListAdapter.OnUserSelected, PodiumListAdapter.OnPodiumSelected, SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Preference key holding the int value of the last selected RankingType, read back by the
     * RankingObject constructor.
     */
    private final static String PREFERENCES_SELECTED_RANKING_TYPE = "preferences_selected_ranking_type";

    /**
     * Replaced wholesale by reloadArrays, so every method reads this field afresh instead of
     * keeping its own reference.
     */
    RankingObject rankingObject = new RankingObject();
    ListView _listView;
    Button _worldButton;
    Button _weekButton;
    Button _podiumButton;
    /**
     * Set when a reset happens while the screen is not resumed, so onResume performs the load it
     * skipped.
     */
    private boolean _reloadRanking = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ranking);

        initViews();
        setListeners();

        refreshView();

        // Forced because the type restored from preferences already equals the requested one, and
        // without force the early return would leave the list empty.
        changeRanking(rankingObject.getRankingType(), true);

        SharedPreferences prefs = PreferenceManager.
                getDefaultSharedPreferences(this);
        // Lets onSharedPreferenceChanged react to the reset key while this activity exists.
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The flag is cleared before loading, so one deferred reset triggers exactly one load.
        if(_reloadRanking){
            _reloadRanking = false;
            startRankingLoad();
        }

    }

    @Override
    public void onPause() {
        super.onPause();

        SharedPreferences prefs = PreferenceManager.
                getDefaultSharedPreferences(this);
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onDestroy() {
        SharedPreferences prefs = PreferenceManager.
                getDefaultSharedPreferences(this);
        // Unregistered before the superclass teardown so no preference callback reaches a
        // destroyed activity.
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // A null view returns before the superclass handler is reached.
        if (v == null) {
            return;
        }
        super.onClick(v);

        switch (v.getId()) {
            case R.id.backImageButton:
                MediaUtils.playClick();
                finish();
                break;
            case R.id.worldRankingButton:
                changeRanking(RankingType.World);
                break;
            case R.id.weekRankingButton:
                changeRanking(RankingType.Week);
                break;
            case R.id.podiumRankingButton:
                changeRanking(RankingType.Podium);
                break;
            default:
                break;
        }
    }

    private void initViews() {
        _listView = (ListView) findViewById(R.id.rankingListView);
        _worldButton = (Button) findViewById(R.id.worldRankingButton);
        _weekButton = (Button) findViewById(R.id.weekRankingButton);
        _podiumButton = (Button) findViewById(R.id.podiumRankingButton);
    }

    private void setListeners() {
        findViewById(R.id.backImageButton).setOnClickListener(this);
        _worldButton.setOnClickListener(this);
        _weekButton.setOnClickListener(this);
        _podiumButton.setOnClickListener(this);
    }

    @Override
    public void refreshView() {
        _worldButton.setText(App.getLocalizedString(R.string.world));
        _weekButton.setText(App.getLocalizedString(R.string.week));
        _podiumButton.setText(App.getLocalizedString(R.string.podium));
    }

    /**
     * User-driven switches are not forced, so tapping the already active type does nothing.
     */
    private void changeRanking(RankingType rt) {
        changeRanking(rt, false);
    }

    private void changeRanking(RankingType rt, boolean force) {
        if (rt == rankingObject.getRankingType() && !force) {
            return;
        }
        // Scroll offset of the first visible row relative to the padded top edge; for example, row
        // 5 drawn at y = -30 with 10 px padding stores (5, -40), which setSelectionFromTop later
        // restores exactly.
        int index = _listView.getFirstVisiblePosition();
        View v = _listView.getChildAt(0);
        int top = (v == null) ? 0 : v.getTop() - _listView.getPaddingTop();
        // Saved before setRankingType so the position is stored under the type being left, not the
        // one being entered.
        rankingObject.setPosition(index, top);
        rankingObject.setRankingType(rt);

        // Clears the old type's rows at once, so they are not shown while a load for the new type
        // runs.
        _listView.setAdapter(null);
        // The button of the active type is disabled and the other two enabled, so the active one
        // cannot be tapped again.
        _worldButton.setEnabled(rt != RankingType.World);
        _weekButton.setEnabled(rt != RankingType.Week);
        _podiumButton.setEnabled(rt != RankingType.Podium);

        PreferencesManager.saveValue(PREFERENCES_SELECTED_RANKING_TYPE, rankingObject._rankingType.getValue());
        WMAnalyticsManager.Companion.sendEvent("Rank Type", rt.toString(), "-");

        // Cached data is reused when present: podium needs a non-empty podium list, the other
        // types a non-empty top list (index 0); otherwise the data is fetched, for example the
        // first switch to Week.
        if (rankingObject.getRankingType() == RankingType.Podium && rankingObject.getPodiumArray().size() > 0) {
            buildPodium();
        } else if (rankingObject.getRankingType() != RankingType.Podium && rankingObject.getUserArray().get(0).size() > 0) {
            buildRanking();
        } else {
            startRankingLoad();
        }
    }

    private void buildRanking() {
        ArrayList<ArrayList<User>> userArrayList = rankingObject.getUserArray();
        // Index 0 is the top list and index 1 the rest list, as arranged by getUserArray.
        _listView.setAdapter(new UserListAdapter(this, userArrayList.get(0), userArrayList.get(1), rankingObject.getTotalItems(), rankingObject.getRankingType()));
        int[] position = rankingObject.getPosition();
        // Reapplies the scroll position saved for this type, so returning to a tab reopens it
        // where it was left.
        _listView.setSelectionFromTop(position[0], position[1]);
    }

    private void buildPodium() {
        _listView.setAdapter(new PodiumListAdapter(this, rankingObject.getPodiumArray(), rankingObject.getTotalItems()));
        int[] position = rankingObject.getPosition();
        _listView.setSelectionFromTop(position[0], position[1]);
    }


    private void startRankingLoad() {
        // The scroll position is captured only when online; offline, a two-button dialog either
        // retries through a recursive call or closes the screen.
        if (TestConnection.test()) {
            int index = _listView.getFirstVisiblePosition();
            View v = _listView.getChildAt(0);
            int top = (v == null) ? 0 : v.getTop() - _listView.getPaddingTop();
            rankingObject.setPosition(index, top);
            // Runs on the shared thread pool rather than the default serial executor, so this task
            // does not queue behind other AsyncTasks.
            new RankingTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            PopUp.showAlertDialog2Buttons(this, App.getLocalizedString(R.string.connectionError),
                    App.getLocalizedString(R.string.tryAgain), App.getLocalizedString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            startRankingLoad();
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    });
        }
    }

    /**
     * Holds separate state for each ranking type and routes every accessor through the current
     * _rankingType, so callers never name a type explicitly; None matches no case and reads zeros
     * or empty lists.
     */
    class RankingObject {
        private ArrayList<User> _worldTopRanking = new ArrayList<User>();
        private ArrayList<User> _worldRestRanking = new ArrayList<User>();
        private ArrayList<User> _weeklyTopRanking = new ArrayList<User>();
        private ArrayList<User> _weeklyRestRanking = new ArrayList<User>();
        private ArrayList<Podium> _podiumRanking = new ArrayList<Podium>();
        private int _worldRankingPosition = 0;
        private int _weeklyRankingPosition = 0;
        private int _podiumRankingPosition = 0;
        private int _worldRankingPositionTop = 0;
        private int _weeklyRankingPositionTop = 0;
        private int _podiumRankingPositionTop = 0;
        private int _worldRankingPage = 0;
        private int _weeklyRankingPage = 0;
        private int _podiumRankingPage = 0;
        private int _worldTotalRankingItems = 0;
        private int _weeklyTotalRankingItems = 0;
        private int _podiumTotalRankingItems = 0;
        private RankingType _rankingType = RankingType.World;

        /**
         * The stored value is cast to Integer and mapped through typeForValue, so an unknown value
         * falls back to World.
         */
        public RankingObject() {
            _rankingType = RankingType.typeForValue((Integer) PreferencesManager.getSavedValue(PREFERENCES_SELECTED_RANKING_TYPE, RankingType.World.getValue()));
        }

        public void setRankingType(RankingType rankingType) {
            _rankingType = rankingType;
        }

        public RankingType getRankingType() {
            return _rankingType;
        }

        /**
         * Null lists are replaced by empty ones so later size() checks cannot fail; for Podium or
         * None both arguments are ignored.
         */
        public void setArray(ArrayList<User> topList, ArrayList<User> restList) {
            if (topList == null) {
                topList = new ArrayList<>();
            }
            if (restList == null) {
                restList = new ArrayList<>();
            }
            switch (_rankingType) {
                case World:
                    _worldTopRanking = topList;
                    _worldRestRanking = restList;
                    break;
                case Week:
                    _weeklyTopRanking = topList;
                    _weeklyRestRanking = restList;
                    break;
                default:
                    break;
            }
        }

        /**
         * Stores the list only while the current type is Podium; otherwise the call has no effect.
         */
        public void setArray(ArrayList<Podium> podiumArrayList) {
            if (podiumArrayList == null) {
                podiumArrayList = new ArrayList<>();
            }
            if (_rankingType == RankingType.Podium) {
                _podiumRanking = podiumArrayList;
            }
        }

        /**
         * Starts with two empty lists so get(0) and get(1) always exist, even for Podium or None.
         */
        public ArrayList<ArrayList<User>> getUserArray() {
            ArrayList<ArrayList<User>> userArray = new ArrayList<ArrayList<User>>(2) {
                {
                    add(new ArrayList<User>());
                    add(new ArrayList<User>());
                }
            };

            // add(index, …) inserts, so after both calls the list reads [top, rest, empty, empty]
            // and index 0 and 1 hold this type's lists.
            if (_rankingType == RankingType.World) {
                userArray.add(0, _worldTopRanking);
                userArray.add(1, _worldRestRanking);
            } else if (_rankingType == RankingType.Week) {
                userArray.add(0, _weeklyTopRanking);
                userArray.add(1, _weeklyRestRanking);
            }
            return userArray;
        }

        /**
         * For any type but Podium a new empty list is returned, which makes the podium size check
         * in changeRanking fail.
         */
        public ArrayList<Podium> getPodiumArray() {
            ArrayList<Podium> podiumArray = new ArrayList<>();
            if (_rankingType == RankingType.Podium) {
                podiumArray = _podiumRanking;
            }
            return podiumArray;
        }


        /**
         * Page counters start at 0 and only grow through OnExpand.
         */
        public int getPage() {
            int page = 0;
            switch (_rankingType) {
                case World:
                    page = _worldRankingPage;
                    break;
                case Week:
                    page = _weeklyRankingPage;
                    break;
                case Podium:
                    page = _podiumRankingPage;
                    break;
            }
            return page;
        }

        public void setPage(int page) {
            switch (_rankingType) {
                case World:
                    _worldRankingPage = page;
                    break;
                case Week:
                    _weeklyRankingPage = page;
                    break;
                case Podium:
                    _podiumRankingPage = page;
                    break;
            }
        }

        /**
         * Returns {row index, pixel offset} in the form setSelectionFromTop takes.
         */
        public int[] getPosition() {
            int position = 0;
            int positionTop = 0;
            switch (_rankingType) {
                case World:
                    position = _worldRankingPosition;
                    positionTop = _worldRankingPositionTop;
                    break;
                case Week:
                    position = _weeklyRankingPosition;
                    positionTop = _weeklyRankingPositionTop;
                    break;
                case Podium:
                    position = _podiumRankingPosition;
                    positionTop = _podiumRankingPositionTop;
                    break;
            }
            return new int[]{position, positionTop};
        }

        public void setPosition(int position, int top) {
            switch (_rankingType) {
                case World:
                    _worldRankingPosition = position;
                    _worldRankingPositionTop = top;
                    break;
                case Week:
                    _weeklyRankingPosition = position;
                    _weeklyRankingPositionTop = top;
                    break;
                case Podium:
                    _podiumRankingPosition = position;
                    _podiumRankingPositionTop = top;
                    break;
            }
        }

        /**
         * Server-reported total; stays 0 until a load returns a non-zero count.
         */
        public int getTotalItems() {
            int totalItems = 0;
            switch (_rankingType) {
                case World:
                    totalItems = _worldTotalRankingItems;
                    break;
                case Week:
                    totalItems = _weeklyTotalRankingItems;
                    break;
                case Podium:
                    totalItems = _podiumTotalRankingItems;
                    break;
            }
            return totalItems;
        }

        public void setTotalItems(int totalItems) {
            switch (_rankingType) {
                case World:
                    _worldTotalRankingItems = totalItems;
                    break;
                case Week:
                    _weeklyTotalRankingItems = totalItems;
                    break;
                case Podium:
                    _podiumTotalRankingItems = totalItems;
                    break;
            }
        }
    }


    /**
     * Fetches one page for the ranking type current when it runs and stores the parsed result
     * through RankingObject; the progress dialog can cancel it.
     */
    class RankingTask extends AsyncTask<String, Integer, String> {
        /**
         * Server total parsed from the response; left at 0 if the expected key is missing or
         * parsing fails.
         */
        private int _totalObjectsTemp = 0;
        private ProgressDialog _pd;
        private ArrayList<User> _userArrayList;
        private ArrayList<User> _userRestArrayList;

        private ArrayList<Podium> _podiumArrayList;

        /**
         * Dismisses any earlier dialog first so at most one is shown per task.
         */
        private void buildProgressDialog() {
            hideProgressDialog();
            _pd = PopUp.buildProgressDialog(RankingActivity.this, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    hideProgressDialog();
                    try {
                        // cancel(true) interrupts the background work; after that onCancelled runs
                        // instead of onPostExecute.
                        cancel(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        private void hideProgressDialog() {
            if (_pd != null) {
                try {
                    _pd.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            buildProgressDialog();
            // Building the dialog may not yield one, and showing it can throw if the window is
            // gone, so both cases are guarded.
            if (_pd != null) {
                try {
                    _pd.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Reads the "Podium" array and "TotalPodiums"; a missing "Podium" key leaves an empty list
         * and a total of 0, and a parse error keeps the items parsed before it.
         */
        private void buildPodiumArray(JSONObject jobj, long uid, ArrayList<Category> catArrayList) {
            _podiumArrayList = new ArrayList<>();
            try {
                if (jobj.has("Podium")) {
                    JSONArray jArray = jobj.getJSONArray("Podium");
                    for (int i = 0; i < jArray.length(); i++) {
                        JSONObject jobjPodium = jArray.getJSONObject(i);
                        Podium podium = Podium.initWithJSON(jobjPodium, uid, catArrayList);
                        _podiumArrayList.add(podium);
                    }
                    _totalObjectsTemp = jobj.getInt("TotalPodiums");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Expects a "Global" object whose "Top" array is required and "Rest" array optional, plus
         * a top-level "TotalUsers"; missing "Global" yields empty lists and a total of 0.
         */
        private void buildUserArray(JSONObject jobj, long uid, ArrayList<Category> catArrayList) {
            _userArrayList = new ArrayList<>();
            _userRestArrayList = new ArrayList<>();
            try {
                if (jobj.has("Global")) {
                    JSONObject jobjGlobal = jobj.getJSONObject("Global");
                    JSONArray jArrayTop = jobjGlobal.getJSONArray("Top");
                    for (int i = 0; i < jArrayTop.length(); i++) {
                        JSONObject jobjUser = jArrayTop.getJSONObject(i);
                        User user = User.initWithJSON(jobjUser, uid, catArrayList);
                        _userArrayList.add(user);
                    }
                    if (jobjGlobal.has("Rest")) {
                        JSONArray jArrayRest = jobjGlobal.getJSONArray("Rest");
                        for (int i = 0; i < jArrayRest.length(); i++) {
                            JSONObject jobjUser = jArrayRest.getJSONObject(i);
                            User user = User.initWithJSON(jobjUser, uid, catArrayList);
                            _userRestArrayList.add(user);
                        }
                    }
                    // Read after both arrays, so a parse error in the lists leaves the total at 0.
                    _totalObjectsTemp = jobj.getInt("TotalUsers");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        protected String doInBackground(String... params) {

            // Runs synchronously before the request so local scores are up to date when read
            // below.
            SyncTask.doTask();

            ArrayList<Category> catArrayList = App.DB().getCategories();

            if (rankingObject.getRankingType() == RankingType.Podium) {
                long uid = 0;
                String suid = App.DB().getValues(new String[]{"db_field_user_id"}).getString("db_field_user_id");
                // A missing or empty stored id falls back to 0.
                uid = suid != null && !Utils.isEmptyDB(suid) ? Long.parseLong(suid) : uid;
                buildPodiumArray(APIManager.podium(rankingObject.getPage()), uid, catArrayList);
            } else {
                long uid = 0;
                String field;
                if (rankingObject.getRankingType() == RankingType.World) {
                    field = "db_field_score";
                } else {
                    // The weekly score column is named by week of year, for example week 23 reads
                    // "db_field_score_week23".
                    field = "db_field_score_week" + Calendar.getInstance().get(Calendar.WEEK_OF_YEAR);
                }
                Bundle bundle = App.DB().getValues(new String[]{"db_field_user_id", field});
                String suid = bundle.getString("db_field_user_id");
                uid = suid != null && !Utils.isEmptyDB(suid) ? Long.parseLong(suid) : uid;
                long maxScore = 0;
                String smaxScore = bundle.getString(field);
                maxScore = smaxScore != null && !Utils.isEmptyDB(smaxScore) ? Long.parseLong(smaxScore) : maxScore;
                // Sends the user id, the user's score for this type (0 if absent), the type's int
                // value and the current page.
                buildUserArray(APIManager.ranking(uid, maxScore, rankingObject.getRankingType().getValue(), rankingObject.getPage()), uid, catArrayList);
            }
            // Results travel through the task's fields, not the return value.
            return null;
        }

        @Override
        protected void onCancelled() {
            // Without this a cancelled task would leave its dialog on screen.
            super.onCancelled();
            hideProgressDialog();
        }

        @Override
        protected void onPostExecute(String str) {
            hideProgressDialog();

            // Keeps the cached lists when a load returns no total but data already exists, so an
            // empty or failed response does not blank the screen.
            if (rankingObject.getTotalItems() > 0 && _totalObjectsTemp == 0) {
                return;
            }
            // The fetched lists replace the stored ones rather than being appended to them.
            rankingObject.setTotalItems(_totalObjectsTemp);

            if (rankingObject.getRankingType() == RankingType.Podium) {
                rankingObject.setArray(_podiumArrayList);
                buildPodium();
            } else {
                rankingObject.setArray(_userArrayList, _userRestArrayList);
                buildRanking();
            }
        }
    }

    /**
     * Discards every cached list, position, page and total; the type is reread from preferences by
     * the new RankingObject.
     */
    private void reloadArrays() {
        rankingObject = new RankingObject();

        // isResumed, from the superclass, decides between loading now and deferring to onResume.
        if(isResumed){
            startRankingLoad();
        }else{
            _reloadRanking = true;
        }

    }

    @Override
    public void onUserSelected(User user) {
        WMAnalyticsManager.Companion.sendEvent("View user profile", "-", "-");
        MediaUtils.playClick();

        // The selected user is handed over in static fields; for the player's own entry
        // currentUser is null and isSelf is true.
        ProfileActivity.isSelf = user.isSelf;
        ProfileActivity.currentUser = user.isSelf ? null : user;

        Intent intent = new Intent(this, ProfileActivity.class);
        startActivity(intent);
    }

    @Override
    public void OnExpand() {
        // The page is raised before the load, so the task requests the next page of the current
        // type.
        rankingObject.setPage(rankingObject.getPage() + 1);
        startRankingLoad();
    }

    /**
     * Each type carries the int value used in preferences and sent to the ranking API.
     */
    public enum RankingType {
        None(0), World(1), Week(2), Podium(3);
        private final int value;

        RankingType(int i) {
            value = i;
        }

        public int getValue() {
            return value;
        }

        /**
         * Unknown values map to World, for example 7 returns World, matching the default of value
         * 1.
         */
        public static RankingType typeForValue(int value) {
            switch (value) {
                case 0:
                    return None;
                case 2:
                    return Week;
                case 3:
                    return Podium;
                case 1:
                default:
                    return World;
            }
        }

        /**
         * Used as the analytics label in changeRanking.
         */
        @Override
        public String toString() {
            switch (value) {
                case 0:
                    return "None";
                case 2:
                    return "Week";
                case 3:
                    return "Podium";
                case 1:
                default:
                    return "World";
            }
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        super.onSharedPreferenceChanged(sharedPreferences, key);

        // Only this key resets the rankings; all other keys are left to the superclass handler.
        if (key.equals("FB_EVENT_SESSION_STATE_CHANGED")) {
            try {
                reloadArrays();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }

}
