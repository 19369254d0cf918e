/*
 * Holds one session's email, user id and token and saves them in the SessionInfo preference file
 * obtained through AppUtils.getPrefs. A stored token is what marks a session as present:
 * saveSession writes all three values only when the token is set and otherwise clears the file,
 * and loadSession returns null unless a token is stored.
 */
package org.solrefen.mycpd.data;

import android.content.Context;
import android.content.SharedPreferences;

import org.solrefen.mycpd.utils.AppUtils;
import org.solrefen.mycpd.utils.PreferenceFiles;

/**
 * Store session information in SharedPreferences.
 */
public class SessionStore {
    private Context context;

    public String email;
    public String userId;
    public String token;

    public SessionStore(Context context) {
        // Keeps the application context so a store does not hold on to a shorter-lived context
        // such as an Activity.
        this.context = context.getApplicationContext();
    }

    public static void saveSession(Context context, SessionStore sessionStore) {
        if (sessionStore.token != null) {
            SharedPreferences sessionPreferences = getPreferences(context);
            SharedPreferences.Editor editor = sessionPreferences.edit();

            editor.putString("email", sessionStore.email);
            editor.putString("userId", sessionStore.userId);
            editor.putString("token", sessionStore.token);
            editor.apply();
        } else {
            clearSession(context);
        }
    }

    public static boolean hasSession(Context context) {
        // Builds a full SessionStore just to test for a stored token.
        return loadSession(context) != null;
    }

    public static SessionStore loadSession(Context context) {
        SharedPreferences sessionPreferences = getPreferences(context);

        SessionStore result = null;

        if (sessionPreferences.getString("token", null) != null) {
            result = new SessionStore(context);
            result.email = sessionPreferences.getString("email", null);
            result.userId = sessionPreferences.getString("userId", null);
            result.token = sessionPreferences.getString("token", null);
        }

        return result;
    }

    public static void clearSession(Context context) {
        // clear removes every key in the SessionInfo file, not only the three written here.
        getPreferences(context).edit().clear().apply();
    }

    private static SharedPreferences getPreferences(Context context) {
        return AppUtils.getPrefs(context, PreferenceFiles.PreferenceFile.SessionInfo);
    }

    public void save() {
        saveSession(context, this);
    }
}
