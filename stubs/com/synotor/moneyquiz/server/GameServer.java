// Stand-in for the Money Quiz game server (ExternalAccess.LINK_SERVER), which is not available here.
// A loopback HTTP server that answers the app's encrypted form posts on /session, /login, /user,
// /ranking, /podium, /version and /update-database from what it keeps in memory: users, their
// scores, week scores, stats and achievements, and one question database per language. Payloads
// use WMSecurityManager exactly as ExternalAccess does. The app is pointed at it with the system
// property "moneyquiz.server" = "http://127.0.0.1:<port>/wm/api/web"; the last path segment names
// the node, so any prefix works.
package com.synotor.moneyquiz.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.synotor.security.WMSecurityManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

public class GameServer {

    /** Rows per ranking page and podiums per podium page; page p answers everything up to p. */
    private static final int PAGE_SIZE = 20;

    /** Stats counters as the app sends them, and the names they are answered under. */
    private static final String[] STAT_KEYS = { "post_key_stats_games_total", "post_key_stats_games_won", "post_key_stats_games_perfect", "post_key_stats_lost_in_first_question", "post_key_stats_lost_in_last_question" };
    private static final String[] STAT_NAMES = { "GamesTotal", "GamesWon", "GamesPerfect", "LostInFirstQuestion", "LostInLastQuestion" };

    private static class Player {
        long id;
        long idFacebook;
        String name = "";
        String email = "";
        String country = "";
        String version = "";
        long score;
        boolean premium;
        final long[] games = new long[STAT_NAMES.length];
        final Map<String, Long> questionsTotal = new TreeMap<>();
        final Map<String, Long> questionsCorrect = new TreeMap<>();
        final Map<String, String> achievements = new TreeMap<>();
        /** Keyed by weekKey: week-year * 100 + week of year. */
        final Map<Integer, Long> weekScores = new HashMap<>();
    }

    private HttpServer _server;
    private long _nextSessionId = 1;
    private long _nextUserId = 1;
    private final Map<Long, String> _sessions = new HashMap<>();
    private final Map<Long, Player> _users = new LinkedHashMap<>();
    private final Map<String, Integer> _dbVersions = new TreeMap<>();
    private final Map<String, byte[]> _dbFiles = new HashMap<>();

    /** Listens on 127.0.0.1; port 0 picks a free one. Returns the port. */
    public int start(int port) throws IOException {
        _server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        _server.createContext("/", this::handle);
        _server.start();
        return getPort();
    }

    public int getPort() {
        return _server.getAddress().getPort();
    }

    public void stop() {
        _server.stop(0);
    }

    /** Seeds a user as if it had logged in before; returns its server id. */
    public synchronized long addUser(long idFacebook, String name, String country, long score) {
        Player player = newPlayer(idFacebook);
        player.name = name;
        player.country = country;
        player.score = score;
        return player.id;
    }

    /** Sets a user's score for the week weeksAgo weeks back (0 is this week). */
    public synchronized void setWeekScore(long id, int weeksAgo, long score) {
        _users.get(id).weekScores.put(weekKey(weeksAgo), score);
    }

    /** The server id of the user with this Facebook id, or 0. */
    public synchronized long findUser(long idFacebook) {
        for (Player player : _users.values()) {
            if (player.idFacebook == idFacebook) return player.id;
        }
        return 0;
    }

    /** The user as a login or sync reply carries it, or null. */
    public synchronized JSONObject getUser(long id) throws JSONException {
        Player player = _users.get(id);
        return player == null ? null : ownJson(player);
    }

    /** The app version that the user's last login or sync sent. */
    public synchronized String getVersion(long id) {
        return _users.get(id).version;
    }

    /** Serves this file as the question database of lang, announced as version. */
    public synchronized void putDatabase(String lang, int version, byte[] data) {
        _dbVersions.put(lang, version);
        _dbFiles.put(lang, data);
    }

    public void putDatabase(String lang, int version, File file) throws IOException {
        putDatabase(lang, version, Files.readAllBytes(file.toPath()));
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String node = path.substring(path.lastIndexOf('/'));
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }

        int status = 200;
        byte[] reply;
        try {
            if (node.equals("/session")) {
                long id = _nextSessionId++;
                String token = UUID.randomUUID().toString();
                _sessions.put(id, token);
                JSONObject session = new JSONObject().put("id", id).put("Timestamp", System.currentTimeMillis() / 1000).put("Token", token);
                reply = envelope(new JSONObject().put("ErrorCode", 0).put("Session", session), null);
            } else {
                // Sessions are used once: the id comes as plain Base64, the data encrypted with its token.
                long sessionId = Long.parseLong(unbase64(form.get("post_key_id_token")).trim());
                String token = _sessions.remove(sessionId);
                JSONObject in = new JSONObject(WMSecurityManager.decryptStringWithAuth(unbase64(form.get("post_key_data")), token));
                if (node.equals("/update-database")) {
                    // The file goes out raw, neither wrapped nor encrypted.
                    reply = _dbFiles.get(in.getString("post_key_language"));
                    if (reply == null) {
                        status = 404;
                        reply = new byte[0];
                    }
                } else {
                    reply = envelope(answer(node, in), token);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = 400;
            reply = new byte[0];
        }
        exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
        OutputStream out = exchange.getResponseBody();
        out.write(reply);
        out.close();
    }

    private static String unbase64(String text) {
        return new String(Base64.getMimeDecoder().decode(text), StandardCharsets.UTF_8);
    }

    /** {"Data": Base64 of the encrypted JSON}, as ExternalAccess reads it. */
    private static byte[] envelope(JSONObject answer, String token) throws JSONException {
        String data = Base64.getEncoder().encodeToString(WMSecurityManager.encryptStringWithAuth(answer.toString(), token).getBytes(StandardCharsets.UTF_8));
        return new JSONObject().put("Data", data).toString().getBytes(StandardCharsets.UTF_8);
    }

    private JSONObject answer(String node, JSONObject in) throws JSONException {
        switch (node) {
            case "/login": {
                long idFacebook = Long.parseLong(in.getString("post_key_id_facebook"));
                long id = findUser(idFacebook);
                Player player = id != 0 ? _users.get(id) : newPlayer(idFacebook);
                player.country = in.getString("post_key_country");
                return update(player, in);
            }
            case "/user": {
                Player player = _users.get(in.optLong("post_key_id"));
                if (player == null || player.idFacebook != in.optLong("post_key_id_facebook")) {
                    return new JSONObject().put("ErrorCode", 1);
                }
                return update(player, in);
            }
            case "/ranking":
                return ranking(in);
            case "/podium":
                return podium(in);
            case "/version": {
                // Only languages whose file here is newer than the version the app sent.
                JSONObject sent = in.getJSONObject("post_key_versions");
                JSONArray newer = new JSONArray();
                for (Map.Entry<String, Integer> entry : _dbVersions.entrySet()) {
                    if (entry.getValue() > sent.optInt(entry.getKey())) newer.put(new JSONObject().put(entry.getKey(), entry.getValue()));
                }
                return new JSONObject().put("ErrorCode", 0).put("Versions", newer);
            }
            default:
                return new JSONObject().put("ErrorCode", 4);
        }
    }

    private Player newPlayer(long idFacebook) {
        Player player = new Player();
        player.id = _nextUserId++;
        player.idFacebook = idFacebook;
        _users.put(player.id, player);
        return player;
    }

    /** Login and sync: scores and stats arrive as deltas, achievements as the full list. */
    private JSONObject update(Player player, JSONObject in) throws JSONException {
        player.name = in.getString("post_key_name");
        player.email = in.optString("post_key_email");
        player.version = in.optString("post_key_version");
        player.score += in.optLong("post_key_score");
        int week = weekKey(0);
        player.weekScores.put(week, weekScore(player, week) + in.optLong("post_key_score_weekly"));

        JSONObject stats = in.optJSONObject("post_key_stats");
        if (stats != null) {
            for (int i = 0; i < STAT_KEYS.length; i++) player.games[i] += stats.optLong(STAT_KEYS[i]);
            add(player.questionsTotal, stats.optJSONObject("post_key_stats_questions_total"));
            add(player.questionsCorrect, stats.optJSONObject("post_key_stats_questions_correct"));
        }

        JSONObject achievements = in.optJSONObject("post_key_achievements");
        if (achievements != null) {
            for (String key : iterable(achievements)) {
                if (!player.achievements.containsKey(key)) player.achievements.put(key, achievements.getString(key));
            }
        }

        // Premium, once granted, is never taken back.
        if ("1".equals(in.optString("post_key_is_premium"))) player.premium = true;

        return new JSONObject().put("ErrorCode", 0).put("User", ownJson(player));
    }

    private static void add(Map<String, Long> counts, JSONObject deltas) {
        if (deltas == null) return;
        for (String key : iterable(deltas)) {
            Long count = counts.get(key);
            counts.put(key, (count == null ? 0 : count) + deltas.optLong(key));
        }
    }

    private static Iterable<String> iterable(JSONObject json) {
        List<String> keys = new ArrayList<>();
        json.keys().forEachRemaining(keys::add);
        return keys;
    }

    private JSONObject ranking(JSONObject in) throws JSONException {
        boolean weekly = in.optInt("post_key_ranking_type") == 2;
        int week = weekKey(0);
        List<Player> order = new ArrayList<>(_users.values());
        order.sort(Comparator.comparingLong((Player p) -> weekly ? -weekScore(p, week) : -p.score).thenComparingLong(p -> p.id));

        int shown = Math.min(order.size(), (in.optInt("post_key_page") + 1) * PAGE_SIZE);
        JSONArray top = new JSONArray();
        for (int i = 0; i < shown; i++) top.put(rankJson(order.get(i)).put("Position", i + 1));

        // The requester's own row, when it is not among the top rows; a player not logged in
        // (id 0) is placed by the score it sent.
        JSONArray rest = new JSONArray();
        Player self = _users.get(in.optLong("post_key_id"));
        if (self != null && order.indexOf(self) >= shown) {
            rest.put(rankJson(self).put("Position", order.indexOf(self) + 1));
        } else if (self == null) {
            long score = in.optLong("post_key_score");
            int position = 1;
            for (Player player : order) {
                if ((weekly ? weekScore(player, week) : player.score) > score) position++;
            }
            rest.put(new JSONObject().put("id", 0).put("idFacebook", 0).put("Name", "").put("Country", "").put("Position", position).put("Score", weekly ? 0 : score).put("ScoreWeekly", weekly ? score : 0));
        }

        return new JSONObject().put("ErrorCode", 0).put("Global", new JSONObject().put("Top", top).put("Rest", rest)).put("TotalUsers", order.size());
    }

    private JSONObject podium(JSONObject in) throws JSONException {
        List<Integer> weeks = finishedWeeks();
        int shown = Math.min(weeks.size(), (in.optInt("post_key_page") + 1) * PAGE_SIZE);
        JSONArray podiums = new JSONArray();
        for (int i = 0; i < shown; i++) {
            int week = weeks.get(i);
            List<Player> top = weekTop(week);
            JSONObject ranking = new JSONObject();
            for (int place = 1; place <= 3; place++) {
                Player player = top.get(place - 1);
                ranking.put("" + place, new JSONObject().put("Score", weekScore(player, week)).put("User", rankJson(player).put("Position", place)));
            }
            podiums.put(new JSONObject().put("Week", week % 100).put("Ranking", ranking));
        }
        return new JSONObject().put("ErrorCode", 0).put("Podium", podiums).put("TotalPodiums", weeks.size());
    }

    /** Past weeks with three players who scored, newest first. */
    private List<Integer> finishedWeeks() {
        int current = weekKey(0);
        TreeSet<Integer> weeks = new TreeSet<>(Comparator.reverseOrder());
        for (Player player : _users.values()) {
            for (int week : player.weekScores.keySet()) {
                if (week < current && weekTop(week).size() == 3) weeks.add(week);
            }
        }
        return new ArrayList<>(weeks);
    }

    /** The week's first three by week score. */
    private List<Player> weekTop(int week) {
        List<Player> top = new ArrayList<>();
        for (Player player : _users.values()) {
            if (weekScore(player, week) > 0) top.add(player);
        }
        top.sort(Comparator.comparingLong((Player p) -> -weekScore(p, week)).thenComparingLong(p -> p.id));
        return top.subList(0, Math.min(3, top.size()));
    }

    private static long weekScore(Player player, int week) {
        Long score = player.weekScores.get(week);
        return score == null ? 0 : score;
    }

    /** week-year * 100 + week of year, weeksAgo weeks back, numbered as the app's Calendar does. */
    private static int weekKey(int weeksAgo) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.WEEK_OF_YEAR, -weeksAgo);
        return calendar.getWeekYear() * 100 + calendar.get(Calendar.WEEK_OF_YEAR);
    }

    /** A row of the rankings and podiums (the caller adds Position). */
    private JSONObject rankJson(Player player) throws JSONException {
        long[] places = new long[3];
        for (int week : finishedWeeks()) {
            int place = weekTop(week).indexOf(player);
            if (place >= 0) places[place]++;
        }
        JSONObject stats = new JSONObject()
                .put("QuestionsTotal", new JSONObject(player.questionsTotal))
                .put("QuestionsCorrect", new JSONObject(player.questionsCorrect))
                .put("Podium", new JSONObject().put("1", places[0]).put("2", places[1]).put("3", places[2]));
        for (int i = 0; i < STAT_NAMES.length; i++) stats.put(STAT_NAMES[i], player.games[i]);

        JSONArray achievements = new JSONArray();
        for (Map.Entry<String, String> entry : player.achievements.entrySet()) {
            achievements.put(new JSONObject().put("idAchievement", Integer.parseInt(entry.getKey())).put("Timestamp", Long.parseLong(entry.getValue())));
        }

        return new JSONObject().put("id", player.id).put("idFacebook", player.idFacebook).put("Name", player.name).put("Country", player.country)
                .put("Score", player.score).put("ScoreWeekly", weekScore(player, weekKey(0))).put("Stats", stats).put("Achievements", achievements);
    }

    /** The user as its own login or sync reply carries it. */
    private JSONObject ownJson(Player player) throws JSONException {
        // This server grants no bonus lives.
        return rankJson(player).put("Email", player.email).put("LifeBonus", 0).put("IsPremium", player.premium ? 1 : 0);
    }
}
