/*
 * Stateless helpers that other code calls directly. The score helpers work on digit strings.
 * checkScoreString validates stored scores, normalizeScoreString strips formatting for parsing,
 * and normalizeScoreForDisplay formats the parsed number for the current locale. decryptValue
 * connects resource values to WMSecurityManager and turns its decryption exception into null.
 */
package com.synotor.moneyquiz.utils;

import android.content.Context;
import android.graphics.Point;
import android.view.View;

import com.synotor.security.WMSecurityManager;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Static helpers for empty checks, touch hit tests, view measuring and score, money and time
 * texts.
 */
public class Utils {

    /**
     * Stored values come back as null, blank or the text "null" when nothing was saved.
     */
    public static boolean isEmptyDB(String value) {
        // Examples: null, "  " and " NULL " all count as empty, while "0" does not.
        return isEmpty(value) || value.trim().equalsIgnoreCase("null");
    }

    public static boolean isEmpty(String value) {
        return value == null || value.trim().length() == 0;
    }

    /**
     * x and y are window coordinates, as a touch on the decor view or dispatchTouchEvent gives
     * them. A null view or a GONE one (an answer not in play) never contains the point. A view in
     * a hidden container keeps its last place: the empty bank's image and amount lie under the
     * Bet-now button that PlayActivity hit-tests together with them.
     */
    public static boolean isPointInsideView(float x, float y, View view) {
        if (view == null || view.getVisibility() == View.GONE)
            return false;

        // getLocationInWindow fills in the view's top-left corner in the same window coordinates
        // as x and y.
        int[] location = new int[2];
        view.getLocationInWindow(location);

        // The ranges are half-open: a view at x 100 with width 50 covers 100 up to just under 150,
        // so x 150 falls outside and belongs to a neighbour that starts there.
        return x >= location[0] && x < location[0] + view.getWidth() && y >= location[1] && y < location[1] + view.getHeight();
    }

    /**
     * Measures a view with no size limits, e.g. a freshly inflated row, and returns its natural
     * width (x) and height (y).
     */
    public static Point measureView(Context context, View view) {
        // UNSPECIFIED ignores the size 0, so the view reports the size its content wants.
        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(spec, spec);
        return new Point(view.getMeasuredWidth(), view.getMeasuredHeight());
    }

    /**
     * Keeps only the digits, so the result can go to Long.parseLong: "1.000.000" gives "1000000".
     * No digits at all gives "0".
     */
    public static String normalizeScoreString(String score) {
        if (score == null)
            return "0";

        // Signs and decimal points are dropped with everything else: "-5" gives "5" and "1.50"
        // gives "150".
        String digits = score.replaceAll("[^0-9]", "");
        return digits.length() == 0 ? "0" : digits;
    }

    /**
     * A score as money with the locale's thousands separators, e.g. "1000000" gives "1,000,000"
     * in English.
     */
    public static String normalizeScoreForDisplay(String score) {
        long value;
        try {
            // More than 19 digits overflows a long and ends in the catch, which returns the bare
            // digits without separators.
            value = Long.parseLong(normalizeScoreString(score));
        } catch (NumberFormatException e) {
            return normalizeScoreString(score);
        }
        return NumberFormat.getIntegerInstance(Locale.getDefault()).format(value);
    }

    /**
     * A bare default price such as "0.99" gets two decimals with the locale's separators. A price
     * that already carries text, such as a currency sign, is shown as it is.
     */
    public static String formatMoneyForDisplay(String price) {
        if (isEmpty(price))
            return "";

        price = price.trim();
        try {
            double value = Double.parseDouble(price);
            NumberFormat format = NumberFormat.getNumberInstance(Locale.getDefault());
            // With both the minimum and the maximum at 2 there are always exactly two decimals:
            // "0.5" gives "0.50" and "1234.567" gives "1,234.57" in English.
            format.setMinimumFractionDigits(2);
            format.setMaximumFractionDigits(2);
            return format.format(value);
        } catch (NumberFormatException e) {
            // Text that does not parse, such as "$0.99", comes back trimmed but otherwise
            // unchanged.
            return price;
        }
    }

    /**
     * Milliseconds as a countdown, "mm:ss", or "h:mm:ss" from one hour up. Negative times show as
     * "00:00".
     */
    public static String timeToString(long millis) {
        // Partial seconds are cut off: 65999 ms is 65 s and shows "01:05", and 3725000 ms is 1 h 2
        // min 5 s and shows "1:02:05".
        long totalSeconds = Math.max(0, millis) / 1000;
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;

        // Locale.ENGLISH keeps the digits ASCII whatever the device language.
        if (hours > 0)
            return String.format(Locale.ENGLISH, "%d:%02d:%02d", hours, minutes, seconds);
        return String.format(Locale.ENGLISH, "%02d:%02d", minutes, seconds);
    }

    /**
     * A stored score must be a whole number of digits; anything else, empty included, counts as
     * "0".
     */
    public static String checkScoreString(String score) {
        if (isEmptyDB(score))
            return "0";

        score = score.trim();
        // Unlike normalizeScoreString, formatted text is rejected rather than stripped: "1,000"
        // gives "0", while " 42 " gives "42".
        return score.matches("[0-9]+") ? score : "0";
    }

    /**
     * Values hidden in the resources are decrypted by the security manager. A value that does not
     * decrypt (such as a placeholder) gives null: no key at all.
     */
    public static String decryptValue(String value) {
        try {
            // WMSecurityManager wraps every decryption failure, bad Base64 included, in an
            // IllegalArgumentException, which is a RuntimeException and so lands in the catch
            // below.
            return WMSecurityManager.decryptString(value);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
