/*
 * Turns a message code into display text by looking the code up as a string resource of the app's
 * own package, and falls back to the code itself when no such resource exists.
 */
package fm.wars.gomoku;

import android.content.Context;

/**
 * Display text of the board's message codes.
 */
public class MessageText {

    /** The string resource named by the code, or the code itself when there is none. */
    static String resolve(Context context, String code) {
        if (code == null) return "";
        // getIdentifier gives 0 when no string has this name, so an unknown code is shown as
        // written. A null code gives empty text before any lookup.
        int id = context.getResources().getIdentifier(code, "string", context.getPackageName());
        return id != 0 ? context.getString(id) : code;
    }
}
