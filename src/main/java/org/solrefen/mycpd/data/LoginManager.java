/*
 * Manages a user session. It logs in against the remote API and falls back to an offline login
 * checked against a locally stored salted password hash. The current session is tracked in memory
 * and through SessionStore. login sends success through a terms-acceptance check and then
 * completeLogin, which saves the session, last user, login time and offline hash in a background
 * task before running the caller's callback. An offline login is possible only for the last user
 * to log in, and only within thirty days of the last online login. State changes reach the
 * constructor's listener first and then every registered LoginStateListener.
 */
package org.solrefen.mycpd.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.solrefen.mycpd.analytics.Analytics;
import org.solrefen.mycpd.async.ParallelTask;
import org.solrefen.mycpd.network.ApiClient;
import org.solrefen.mycpd.network.ApiException;
import org.solrefen.mycpd.network.ResultCallback;
import org.solrefen.mycpd.network.responses.LoginResponse;
import org.solrefen.mycpd.utils.AppUtils;

public class LoginManager {
    public void expireSession() {
        endSession(true);
    }

    /**
     * Passes the stored salt (created on first use), the password and an iteration count of 1024
     * to AppUtils.iteratedSha256. The same password gives the same bytes only while the Salt
     * preference is kept.
     */
    public byte[] hashPassword(String password) throws NoSuchAlgorithmException {
        return AppUtils.iteratedSha256(getOrCreateSalt(), password, 1024);
    }

    public interface StatusCallback {
        void onResult(int messageId);
    }

    public interface ProceedCallback {
        void proceed(Runnable callback);
    }

    public interface TokenCallback {
        void onToken(String token);

        void onFailure(int message);
    }

    public interface LoginListener {
        void onLoggedIn();

        void onError(int message);

        void onTermsRequired(String version, String text, AcceptCallback callback);

        void onOfflineLoginOffered(ProceedCallback retryCallback);
    }

    public interface AcceptCallback {
        void accept(Runnable callback);
    }

    public boolean hasSavedSession() {
        return SessionStore.hasSession(context);
    }

    public interface LoginStateListener {

        void onSessionExpired(LoginManager manager);

        void onLogout(LoginManager manager);

        void onLogin(LoginManager manager);
    }

    /**
     * Always notified before the registered set. It is final and cannot be removed, unlike entries
     * in listeners.
     */
    private final LoginStateListener listener;

    /**
     * A set, so adding the same listener twice keeps one entry; the notification order among
     * entries is not defined.
     */
    private Set<LoginStateListener> listeners = new HashSet<LoginStateListener>();

    public LoginManager(Context context, LoginStateListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * doRemoteLogin fails with code 3 for empty credentials or a rejected login and with code 4
     * for an API error. Without a network connection, code 4 goes straight to the offline
     * fallback.
     */
    public void login(final String username, final String password, final LoginListener listener) {
        if (AppUtils.isNetworkConnected(context)) {
            doRemoteLogin(username, password, new LoginCallback() {
                @Override
                public void onSuccess(String token, String userId, String termsVersion, String termsContent) {
                    // If terms have not been accepted, require it (force user to accept before registration)
                    if (!isTermsAccepted(userId, termsVersion)) {
                        // In this path listener.onLoggedIn is not called; the caller's onFinish
                        // runnable runs once login completes instead.
                        listener.onTermsRequired(termsVersion, termsContent, new AcceptCallback() {
                            @Override
                            public void accept(Runnable onFinish) {
                                // User accepted registration, so save that
                                saveAcceptedTerms(userId, termsVersion);

                                // Complete login
                                loginAndRun(username, password, token, userId, onFinish);
                            }
                        });
                    } else {
                        // If user has already accepted terms, just complete login.
                        loginAndRun(username, password, token, userId, new Runnable() {
                            @Override
                            public void run() {
                                listener.onLoggedIn();
                            }
                        });
                    }
                }

                @Override
                public void onFailure(int reason) {
                    // Code 3 is a rejection, so no offline login is offered; any other code tries
                    // the offline fallback.
                    if (reason == 3) {
                        // On login rejection, drop a stored offline password that matches the rejected one.
                        verifyOfflinePassword(username, password, new OfflineCheckCallback() {
                            @Override
                            public void onVerified() {
                                clearOfflinePassword(); // Remove offline password because it's deemed invalid
                            }

                            @Override
                            public void onVerifyFailed(int messageId) {
                                // Pass
                            }
                        });

                        // The offline check above completes synchronously, so a matching stored
                        // hash has already been removed when onError fires.
                        resetSession();
                        listener.onError(reason);
                    } else {
                        // Could not log in, so see if user can force an offline login.
                        handleOfflineFallback(username, password, listener, reason);
                    }
                }
            });
        } else {
            handleOfflineFallback(username, password, listener, 4);
        }
    }

    /**
     * The login analytics event is sent only after completeLogin has run its callback, and then
     * onFinish runs.
     */
    private void loginAndRun(String username, String password, String token, String userId, final Runnable onFinish) {
        completeLogin(username, password, token, userId, new Runnable() {
            @Override
            public void run() {
                new Analytics.LoginEvent(context).send();
                onFinish.run();
            }
        });
    }

    /**
     * On failure the listener receives the original reason passed in here, not the messageId from
     * the offline check.
     */
    private void handleOfflineFallback(final String username, final String password, final LoginListener listener, final int reason) {
        // If last login was recent enough, allow user to make an offline login attempt.
        verifyOfflinePassword(username, password, new OfflineCheckCallback() {
            @Override
            public void onVerified() {
                // Offer an offline login to the listener.
                listener.onOfflineLoginOffered(new ProceedCallback() {
                    @Override
                    public void proceed(Runnable callback) {
                        // An offline login stores a null token and userId. isTokenMissing is then
                        // true and logout ends the session without a server call.
                        loginAndRun(username, password, null, null, callback);
                    }
                });
            }

            @Override
            public void onVerifyFailed(int messageId) {
                // Wipe saved session, because login is invalid.
                resetSession();
                listener.onError(reason);
            }
        });
    }

    /**
     * notifyLogin is called inside doInBackground, while the callback passed here runs only from
     * onPostExecute.
     */
    private void completeLogin(final String username, final String password, final String token, final String userId, final Runnable callback) {
        new ParallelTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // A fresh SessionStore replaces the in-memory session. save clears the stored
                // session instead of writing when token is null, as with an offline login.
                session = new SessionStore(context);
                session.email = username;
                session.userId = userId;
                session.token = token;
                session.save();

                setLastUser(username);

                // Only a full online login, with token and password, moves the thirty-day offline
                // window and rewrites the offline hash. autoLogin passes a null password and
                // offline logins pass a null token, so neither extends it.
                if (token != null && username != null && password != null) {
                    // Save last login time for offline mode support.
                    saveLastLoginTime(new Date().getTime());
                    saveOfflinePassword(username, password);
                }

                notifyLogin();

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                callback.run();
            }
        }.executeCompat();
    }

    /**
     * Null means logged out. completeLogin sets it and resetSession clears it.
     */
    private SessionStore session;

    public boolean isTokenMissing() {
        // False when there is no session at all; true for a session created by an offline login,
        // which stores a null token.
        return session != null && session.token == null;
    }

    public void setLastUser(String username) {
        // This key also supplies the username for the offline hash comparison, so only the last
        // user to log in can log in offline.
        AppUtils.getDefaultPrefs(context).edit().putString("LastUserToLogIn", username).apply();
    }

    public static boolean hasLastUser(Context context) {
        return AppUtils.getDefaultPrefs(context).contains("LastUserToLogIn");
    }

    public String getLastUser() {
        return AppUtils.getDefaultPrefs(context).getString("LastUserToLogIn", null);
    }

    /**
     * Both constructors lowercase the username, so an offline check ignores case in the email
     * while the hash bytes must match exactly.
     */
    private class PasswordHash {
        public final String username;
        public final byte[] hash;

        public PasswordHash(String username, String password) throws NoSuchAlgorithmException {
            this.username = username.toLowerCase();
            this.hash = hashPassword(password);
        }

        public PasswordHash(String username, byte[] hash) {
            this.username = username.toLowerCase();
            this.hash = hash;
        }

        @Override
        public boolean equals(Object o) {
            if (o == null) return false;
            PasswordHash other = (PasswordHash) o;

            // Compares the lowercased usernames as default-charset bytes and the hashes byte for
            // byte.
            return Arrays.equals(this.username.getBytes(), other.username.getBytes())
                    && Arrays.equals(this.hash, other.hash);
        }
    }

    public void changePassword(final String newPassword, final String currentPassword, final ResultCallback<Boolean> callback) {
        // Uses the current session's email, which is null when logged out.
        ApiClient.getInstance(context).changePassword(getEmail(), currentPassword, newPassword, new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(final Boolean result) {
                // On success, completeLogin saves the session again with the new password so the
                // stored offline hash follows the change. When the session has a null token,
                // completeLogin skips the hash and the old one stays.
                if (result)
                    completeLogin(getEmail(), newPassword, getToken(), getUserId(), new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(result);
                        }
                    });
                else
                    callback.onSuccess(result);
            }

            @Override
            public void onError(ApiException.ErrorType errorType) {
                callback.onError(errorType);
            }
        });
    }

    /**
     * When no stored session has a token, nothing happens and callback is never run.
     */
    public void autoLogin(final Runnable callback) {
        // Get token from local store
        final SessionStore sessionStore = SessionStore.loadSession(context);

        if (sessionStore != null) {
            // Password is null here, so this restores the session without touching the offline
            // hash or the last login time.
            completeLogin(sessionStore.email, null, sessionStore.token, sessionStore.userId, callback);
        }
    }

    /**
     * Clears the in-memory session and the SessionInfo preference file. The offline hash, salt and
     * last user stay in default preferences.
     */
    private void resetSession() {
        session = null;
        SessionStore.clearSession(context);
    }

    /**
     * true reports onSessionExpired. false reports onLogout and records a logout analytics event.
     */
    private void endSession(boolean expired) {
        resetSession();

        if (expired)
            notifySessionExpired();
        else
            notifyLoggedOut();

        if (!expired) {
            new Analytics.LogoutEvent(context).send();
        }
    }

    /**
     * Each notify method calls the constructor listener first and then iterates the set directly,
     * so a listener must not add or remove state listeners during the callback.
     */
    private void notifySessionExpired() {
        listener.onSessionExpired(LoginManager.this);
        for (LoginStateListener listener : listeners) {
            listener.onSessionExpired(LoginManager.this);
        }
    }

    private void notifyLoggedOut() {
        listener.onLogout(LoginManager.this);
        for (LoginStateListener listener : listeners) {
            listener.onLogout(LoginManager.this);
        }
    }

    private void notifyLogin() {
        listener.onLogin(LoginManager.this);
        for (LoginStateListener listener : listeners) {
            listener.onLogin(LoginManager.this);
        }
    }

    /**
     * True when a last user is recorded. It does not check the thirty-day limit or whether a hash
     * is stored.
     */
    public boolean isOfflineReady() {
        return hasLastUser(context);
    }

    private static boolean isOfflineAllowed(Context context) {
        long lastLoginTime = loadLastLoginTime(context);
        long currentTime = new Date().getTime();

        // Worked example: a login ten days ago gives 864,000 seconds, below 2,592,000, so offline
        // login is allowed. With no stored time, lastLoginTime is 0, the difference is the whole
        // epoch time in seconds, and offline login is refused.
        long timeToCheck = (currentTime - lastLoginTime) / 1000;

        return timeToCheck < ThirtyDaysInSeconds;
    }

    private static long loadLastLoginTime(Context context) {
        SharedPreferences defaultPrefs = AppUtils.getDefaultPrefs(context);

        if (defaultPrefs.contains("DateLastLoggedIn")) {
            return defaultPrefs.getLong("DateLastLoggedIn", 0);
        }

        return 0;
    }

    private void saveLastLoginTime(long time) {
        SharedPreferences defaultPrefs = AppUtils.getDefaultPrefs(context);
        defaultPrefs.edit().putLong("DateLastLoggedIn", time).apply();
    }

    /**
     * 60 * 60 * 24 * 30 = 2,592,000 seconds; the int product fits before widening to long.
     */
    private static final long ThirtyDaysInSeconds = 60 * 60 * 24 * 30;

    private Context context;

    public boolean isLoggedIn() {
        return session != null;
    }

    public String getEmail() {
        return (session != null) ? session.email : null;
    }

    public String getToken() {
        return (session != null) ? session.token : null;
    }

    public String getUserId() {
        return (session != null) ? session.userId : null;
    }

    public void addStateListener(LoginStateListener listener) {
        listeners.add(listener);
    }

    public void removeStateListener(LoginStateListener listener) {
        listeners.remove(listener);
    }

    private interface OfflineCheckCallback {
        void onVerified();

        void onVerifyFailed(int messageId);
    }

    private interface LoginCallback {
        void onSuccess(String token, String userId, String termsVersion, String termsContent);

        void onFailure(int reason);
    }

    private void doRemoteLogin(final String username, final String password, final LoginCallback callback) {
        // Null or empty credentials fail with code 3 without a network call, the same code as a
        // server rejection.
        if (username == null || username.isEmpty() || password == null || password.isEmpty()) {
            if (callback != null) {
                callback.onFailure(3);
            }
            return;
        }

        ApiClient.getInstance(context).login(username, password, new ResultCallback<LoginResponse>() {
            @Override
            public void onSuccess(LoginResponse result) {
                // A response with success false counts as a rejection (3); any API error counts as
                // 4.
                if (result.success) {
                    callback.onSuccess(result.sessionToken, result.userId, result.version, result.terms);
                } else {
                    callback.onFailure(3);
                }
            }

            @Override
            public void onError(ApiException.ErrorType errorType) {
                callback.onFailure(4);
            }
        });
    }

    /**
     * Runs synchronously and calls exactly one callback method: code 1 when no usable stored hash
     * exists, and code 3 when hashing fails or the hash does not match.
     */
    private void verifyOfflinePassword(String email, String password, OfflineCheckCallback callback) {
        PasswordHash newHash;
        PasswordHash loadedHash = loadOfflineHash();

        if (loadedHash == null) {
            callback.onVerifyFailed(1);
            return;
        }

        try {
            newHash = new PasswordHash(email, password);
        } catch (NoSuchAlgorithmException e) {
            callback.onVerifyFailed(3);
            return;
        }

        if (newHash.equals(loadedHash)) {
            callback.onVerified();
        } else {
            callback.onVerifyFailed(3);
        }
    }

    private PasswordHash loadOfflineHash() {
        // Returns null when the last online login is older than thirty days, so an expired window
        // reports code 1, the same as a missing hash.
        if (!isOfflineAllowed(context))
            return null;

        SharedPreferences prefs = AppUtils.getDefaultPrefs(context);

        if (prefs.contains("OfflinePasswordHash") && isOfflineReady()) {
            // Only the hash is stored. The username comes from the last-user key, so the pair
            // matches only for that user.
            byte[] hash = Base64.decode(prefs.getString("OfflinePasswordHash", ""), Base64.DEFAULT);
            String username = getLastUser();

            return new PasswordHash(username, hash);
        } else {
            return null;
        }
    }

    /**
     * Overwrites any earlier hash, so only one offline credential exists at a time.
     */
    private void saveOfflinePassword(String email, String password) {
        SharedPreferences prefs = AppUtils.getDefaultPrefs(context);

        PasswordHash hashToSave;

        try {
            hashToSave = new PasswordHash(email, password);
        } catch (NoSuchAlgorithmException e) {
            // Storing password is best effort, don't worry if this fails.
            return;
        }

        prefs.edit()
                .putString("OfflinePasswordHash", Base64.encodeToString(hashToSave.hash, Base64.DEFAULT))
                .apply();
    }

    private void clearOfflinePassword() {
        AppUtils.getDefaultPrefs(context)
                .edit()
                .remove("OfflinePasswordHash")
                .remove("OfflineEmailHash")
                .apply();
    }

    /**
     * Makes 8 random bytes and stores them Base64-encoded; hashPassword receives this string form,
     * not the raw bytes.
     */
    private String generateSalt() {
        SecureRandom random = new SecureRandom();
        byte[] bytes = new byte[8];
        random.nextBytes(bytes);
        return Base64.encodeToString(bytes, Base64.DEFAULT);
    }

    /**
     * Created once and reused, so hashes saved earlier can be recomputed for comparison. If the
     * Salt key is removed, a new salt makes the stored hash stop matching.
     */
    private String getOrCreateSalt() {
        SharedPreferences prefs = AppUtils.getDefaultPrefs(context);

        if (!prefs.contains("Salt")) {
            String salt = generateSalt();
            prefs.edit()
                    .putString("Salt", salt)
                    .apply();

            return salt;
        }

        return prefs.getString("Salt", "");
    }

    public void changeEmail(final String newEmail, final String password, final ResultCallback<Boolean> callback) {
        // Like changePassword, but completeLogin records newEmail as the last user, so later
        // offline checks need the new email.
        ApiClient.getInstance(context).changeEmail(getEmail(), password, newEmail, new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(final Boolean result) {
                if (result)
                    completeLogin(newEmail, password, getToken(), getUserId(), new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(result);
                        }
                    });
                else
                    callback.onSuccess(result);
            }

            @Override
            public void onError(ApiException.ErrorType errorType) {
                callback.onError(errorType);
            }
        });
    }

    public void register(final String username, final String password, final String termsVersion, final String careerStage, final String degreeYear, final TokenCallback callback) {
        ApiClient.getInstance(context).register(username, password, new ResultCallback<LoginResponse>() {
            @Override
            public void onSuccess(final LoginResponse result) {
                // Terms are recorded for the new userId before login completes, so the next login
                // with the same terms version skips onTermsRequired.
                saveAcceptedTerms(result.userId, termsVersion);

                completeLogin(username, password, result.sessionToken, result.userId, new Runnable() {
                    @Override
                    public void run() {
                        new Analytics.RegistrationEvent(context, careerStage, degreeYear).send();
                        callback.onToken(result.sessionToken);
                    }
                });
            }

            @Override
            public void onError(ApiException.ErrorType errorType) {
                // Reports the HTTP code when the error has one, otherwise 0.
                callback.onFailure(errorType.getHttpCode() != null ? errorType.getHttpCode() : 0);
            }
        });
    }

    /**
     * Every branch reports 0; a failed server logout still ends the session locally.
     */
    public void logout(final StatusCallback callback) {
        if (!isLoggedIn()) {
            callback.onResult(0);
        } else if (isTokenMissing()) {
            endSession(false);
            callback.onResult(0);
        } else {
            ApiClient.getInstance(context).logout(new ResultCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean result) {
                    endSession(false);
                    callback.onResult(0);
                }

                @Override
                public void onError(ApiException.ErrorType errorType) {
                    endSession(false);
                    callback.onResult(0);
                }
            });
        }
    }

    /**
     * Only one user-and-version pair is stored, and both values must match exactly. Accepting
     * terms as another user replaces the record, so the first user is asked again.
     */
    public boolean isTermsAccepted(String userId, String version) {
        SharedPreferences preferences = AppUtils.getDefaultPrefs(context);
        String accepter = preferences.getString("lastAcceptedTermsUser", null);
        String termsAccepted = preferences.getString("lastAcceptedTermsVersion", null);

        return accepter != null
                && termsAccepted != null
                && accepter.equals(userId)
                && version.equals(termsAccepted);
    }

    public void saveAcceptedTerms(String userId, String version) {
        SharedPreferences preferences = AppUtils.getDefaultPrefs(context);
        preferences.edit()
                .putString("lastAcceptedTermsUser", userId)
                .putString("lastAcceptedTermsVersion", version)
                .apply();
    }
}
