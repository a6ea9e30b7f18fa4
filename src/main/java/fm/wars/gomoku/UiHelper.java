/*
 * Static helpers the screens call for dialogs and toasts, duration and clock texts, dan and rating
 * texts, rating level colours, and the parsing of "game/rating" records. The only state is the
 * level colour table, and ratingLevel clamps its results so they always index into it.
 * cancelWaiting and setGameActive are called by the screens but have empty bodies.
 */
package fm.wars.gomoku;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Static helpers shared by the screens: message dialogs and toasts, rating levels and their
 * colours, dan and rating texts.
 */
public class UiHelper {

    /** One entry of KakoiInfo.records, "game/rating". */
    public static class RecordEntry {
        /**
         * The part of the record before the slash.
         */
        String game;
        int rating;

        RecordEntry(String game, int rating) {
            this.game = game;
            this.rating = rating;
        }
    }

    /**
     * Level colours, lowest first. Dark enough to read on the white and pale list rows.
     */
    private static final int[] LEVEL_COLORS = {
        Color.rgb(0x80, 0x80, 0x80), // grey
        Color.rgb(0x8b, 0x45, 0x13), // brown
        Color.rgb(0x00, 0x80, 0x00), // green
        Color.rgb(0x00, 0x80, 0x80), // teal
        Color.rgb(0x00, 0x00, 0xcc), // blue
        Color.rgb(0x80, 0x00, 0x80), // purple
        Color.rgb(0xe6, 0x7e, 0x00), // orange
        Color.rgb(0xcc, 0x00, 0x00), // red
    };

    // ---- messages

    /** A message dialog without a title. */
    static void showMessage(Context context, int messageRes) {
        // Title 0 gives a dialog with a message and an OK button only.
        showAlert(context, 0, context.getString(messageRes));
    }

    /** Shows a message dialog and returns it; titleRes 0 means no title. */
    static AlertDialog showAlert(Context context, int titleRes, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The title is set only when titleRes is non-zero, because 0 names no resource.
        if (titleRes != 0)
            builder.setTitle(titleRes);
        builder.setMessage(message);
        // A null listener means OK only dismisses the dialog.
        builder.setPositiveButton(android.R.string.ok, null);
        AlertDialog dialog = builder.create();
        dialog.show();
        // The dialog is returned so a caller can dismiss it or attach listeners.
        return dialog;
    }

    static void showToast(Context context, int messageRes) {
        Toast.makeText(context, messageRes, Toast.LENGTH_SHORT).show();
    }

    static void showConnectionError(Context context) {
        showMessage(context, R.string.connection_error);
    }

    static void showServerError(Context context) {
        showMessage(context, R.string.server_error);
    }

    /**
     * Called before a game is joined or requested again. This build shows no waiting
     * notification, so there is nothing to withdraw.
     */
    static void cancelWaiting(Context context) {
    }

    /**
     * Called by the game screen on resume (true) and pause (false). This build shows no
     * notifications, and the game screen keeps the screen on by itself, so nothing more is needed.
     */
    static void setGameActive(Context context, boolean active) {
    }

    static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    // ---- texts

    /** Seconds as h:mm:ss, e.g. 5400 gives "1:30:00". */
    static String formatDuration(int seconds) {
        // 3725 seconds gives "1:02:05". Hours do not wrap, so 90000 gives "25:00:00".
        return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    /** The title of a game with a custom clock: base time, increment and byoyomi (0 = none). */
    static String formatMatchTitle(Context context, int baseSeconds, int incrementSeconds, int byoyomiSeconds) {
        // The base time is shown in whole minutes, so 90 seconds shows as 1.
        String title = context.getString(R.string.match_title_format, baseSeconds / 60, incrementSeconds);
        if (byoyomiSeconds > 0)
            title += " " + context.getString(R.string.byoyomi_format, byoyomiSeconds);
        return title;
    }

    /** The label of a friend-match phrase. */
    static String getPhrase(Context context, String phrase) {
        return context.getString(R.string.phrase_label_format, phrase);
    }

    /** Shown in place of a hidden opponent's name. */
    static String hiddenPlayerName() {
        return "????";
    }

    /** Marks a rating that has a hidden part. */
    static String solvingHiddenMarker() {
        return "*";
    }

    /** Dan from rating: 1500 is 1 dan, each 100 points one step; 0 and below are kyu. */
    static int toDan(int rating) {
        // floor rather than a cast keeps ratings below 1400 going down: 1500 gives 1 (dan), 1450
        // gives 0 (1 kyu), and 1399 gives -1 (2 kyu).
        return (int)Math.floor((rating - 1400) / 100.0);
    }

    /** A dan as text: dan 1 and up is "N dan", lower values are kyu (0 = 1 kyu). */
    static String formatDan(Context context, int dan, boolean longForm) {
        if (dan >= 1)
            return context.getString(longForm ? R.string.dan_long_format : R.string.dan_short_format, dan);
        // The kyu number is 1 - dan, so dan 0 gives 1 kyu and dan -2 gives 3 kyu.
        return context.getString(longForm ? R.string.kyu_long_format : R.string.kyu_short_format, 1 - dan);
    }

    /** The dan and rating of a list row, e.g. "3d (1623)". */
    static String formatDan(Context context, int rating, int dan) {
        return formatDan(context, dan, false) + " (" + rating + ")";
    }

    /** "R1523", with the hidden marker when hiddenR is positive and the highest rating when known. */
    static String ratingText(Context context, double rating, double hiddenR, double high) {
        // The cast cuts off the fraction, so 1523.9 shows as R1523.
        String text = "R" + (int)rating;
        if (hiddenR > 0)
            text += solvingHiddenMarker();
        if (high > 0)
            text += " " + context.getString(R.string.max_rating_format, (int)high);
        return text;
    }

    /** A rating change as "+12" or "-5". */
    static String formatChange(double oldRating, double newRating) {
        // The change is rounded after subtracting: 1500 to 1512.4 gives +12, and 1500 to 1495.4
        // gives -5 (Math.round(-4.6) = -5).
        long delta = Math.round(newRating - oldRating);
        return (delta >= 0 ? "+" : "") + delta;
    }

    /** Wins over decided games as "0.500"; "0.000" before any decided game. */
    static String winRate(int win, int loss, int draw) {
        // Draws are ignored: 3 wins, 1 loss and 2 draws give 0.750.
        double rate = win + loss > 0 ? (double)win / (win + loss) : 0;
        return String.format(Locale.US, "%.3f", rate);
    }

    // ---- rating levels

    /** One level per 200 rating points: below 1200 is 0, 2400 and above is 7. */
    static int ratingLevel(double rating) {
        // 1199 gives floor(0.995) = 0, 1650 gives 3, 800 gives -1 (clamped to 0), and 2600 gives 8
        // (clamped to 7).
        int level = (int)Math.floor((rating - 1000) / 200);
        if (level < 0) level = 0;
        if (level >= LEVEL_COLORS.length) level = LEVEL_COLORS.length - 1;
        return level;
    }

    static int rankColor(int level) {
        // The level must be 0-7, as ratingLevel returns; any other value throws.
        return LEVEL_COLORS[level];
    }

    /** rankColor as "#rrggbb". */
    static String colorHex(int level) {
        // The mask drops the alpha byte, so the green level gives "#008000".
        return String.format(Locale.US, "#%06x", rankColor(level) & 0xffffff);
    }

    // ---- records

    @SuppressWarnings("deprecation")
    static Spanned fromHtml(String html) {
        // On N and later, the legacy mode parses the way the one-argument call does on older
        // releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        return Html.fromHtml(html);
    }

    /** Parses "game/rating" entries. */
    static List<RecordEntry> parseRecords(String[] records) {
        List<RecordEntry> list = new ArrayList<RecordEntry>();
        for (String record : records) {
            // Each record needs a slash followed by an integer; otherwise parts[1] or parseInt
            // throws. Any text after a second slash is ignored.
            String[] parts = record.split("/");
            list.add(new RecordEntry(parts[0], Integer.parseInt(parts[1])));
        }
        return list;
    }

    /** The label after a record's rating: empty for a game type this app plays, else the type. */
    static String recordLabel(Context context, String gtype) {
        // A linear scan: a gtype found in GameFormats.gtypes gets an empty label, and any other
        // gtype is its own label.
        for (String g : GameFormats.gtypes) {
            if (g.equals(gtype)) return "";
        }
        return gtype;
    }
}
