/*
 * Turns game types, category keys, final statuses and report reasons into display text from the
 * Context's string resources, falling back to the raw key when no resource fits. gtypes has one
 * entry, so indexOfGtype's fallback and the renju label cover every listed type. Report keys and
 * their labels are two parallel arrays read in the same order.
 */
package fm.wars.gomoku;

import android.content.Context;

/**
 * Game types, their labels, and the labels of categories, final states and report reasons.
 */
public class GameFormats {

    /** The game types this app plays. */
    static final String[] gtypes = { "renju" };

    /** The game types that have tournaments. */
    static final String[] TOURNAMENT_GTYPES = { "renju" };

    /**
     * Must stay the same length and order as REPORT_REASON_LABELS, since reportReasonLabels pairs
     * them by index.
     */
    private static final String[] REPORT_REASON_KEYS = { "abuse", "stalling", "soft", "etc" };
    private static final int[] REPORT_REASON_LABELS = {
        R.string.report_reason_abuse, R.string.report_reason_stalling, R.string.report_reason_soft, R.string.report_reason_etc
    };

    /** The index of gtype in gtypes; an unknown type gives the first, the default. */
    static int indexOfGtype(String gtype) {
        for (int i = 0; i < gtypes.length; i++) {
            if (gtypes[i].equals(gtype)) return i;
        }
        return 0;
    }

    /** The display name of a game type. */
    static String gtypeLabel(Context context, String gtype) {
        if ("renju".equals(gtype)) return context.getString(R.string.gtype_renju);
        // Types other than renju have no resource and are shown by their key.
        return gtype;
    }

    /** The game's hashtag, e.g. "#Renju". */
    static String getGameHashtag(Context context, String gtype) {
        // Spaces are dropped so a label of several words still forms one tag.
        return "#" + gtypeLabel(context, gtype).replace(" ", "");
    }

    /** The display name of an opening; openings are shown by their own names. */
    static String openingLabel(Context context, String opening) {
        return opening != null ? opening : "";
    }

    /** The display name of an entry of a category. */
    static String formatKakoiName(Context context, String category, String name) {
        return "opening".equals(category) ? openingLabel(context, name) : name;
    }

    /** The title of a user's category list, e.g. "alice: Openings (5)". */
    static String formatTitle(Context context, String category, String name, int count) {
        // The format receives the user name, the category label and the count, in that order.
        return context.getString(R.string.category_title_format, name, categoryLabel(context, category), count);
    }

    /** An attribute "category:name" as text, e.g. "Openings: kagetsu". */
    static String attributeLabel(Context context, String category, String name) {
        return categoryLabel(context, category) + ": " + formatKakoiName(context, category, name);
    }

    /** How a game ended, "WIN:resign" or "DRAW", from the string "final_resign" or "final_draw", else the status itself. */
    static String finalStatusLabel(Context context, String finalStatus) {
        if (finalStatus == null) return "";
        // The key is the part after the first colon, lowercased; with no colon indexOf gives -1,
        // so the whole status is used: "WIN:resign" gives "resign", "DRAW" gives "draw".
        String key = finalStatus.substring(finalStatus.indexOf(':') + 1).toLowerCase(java.util.Locale.US);
        // The string is looked up by name, "final_" plus the key; getIdentifier returns 0 when no
        // such string exists, and then the status is shown as it came.
        int id = context.getResources().getIdentifier("final_" + key, "string", context.getPackageName());
        return id != 0 ? context.getString(id) : finalStatus;
    }

    /** The reason keys sent with a report; "etc" and "soft" need a detail text. */
    static String[] reportReasonKeys() {
        // A copy, so callers cannot change the shared array.
        return REPORT_REASON_KEYS.clone();
    }

    /** The labels of reportReasonKeys, in the same order. */
    static String[] reportReasonLabels(Context context) {
        String[] labels = new String[REPORT_REASON_LABELS.length];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = context.getString(REPORT_REASON_LABELS[i]);
        }
        return labels;
    }

    private static String categoryLabel(Context context, String category) {
        if ("opening".equals(category)) return context.getString(R.string.category_opening);
        return category;
    }
}
