/*
 * Process-wide manager that builds a per-user storage stack after login and tears it down on
 * logout or session expiry. onLogin compares the signed-in user with the last saved one and wipes
 * the private cpd folder on a change. It then builds the file store, reminders, tags, sync
 * scheduler, activity list, target credits and appraisal tracker, indexes existing activities into
 * tags and starts syncing. Until the first login those component getters return null, and
 * isInitialized says whether they are usable. Sync events from reminders and transfers go to
 * session listeners, while ready and closed events are posted to manager listeners on the main
 * thread.
 */
package org.solrefen.mycpd.appraisal;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.solrefen.mycpd.analytics.ActivityStats;
import org.solrefen.mycpd.data.AdviceCache;
import org.solrefen.mycpd.data.HtmlCache;
import org.solrefen.mycpd.data.LoginManager;
import org.solrefen.mycpd.data.TargetCreditsSync;
import org.solrefen.mycpd.rules.api.ItemStore;
import org.solrefen.mycpd.rules.api.ObservableStore;
import org.solrefen.mycpd.rules.api.ReminderData;
import org.solrefen.mycpd.rules.api.TagCollection;
import org.solrefen.mycpd.cache.CacheManager;
import org.solrefen.mycpd.cache.FileCacheStore;
import org.solrefen.mycpd.storage.file.FileStore;
import org.solrefen.mycpd.storage.file.SyncStore;
import org.solrefen.mycpd.storage.file.Transfer;
import org.solrefen.mycpd.storage.cache.SyncScheduler;
import org.solrefen.mycpd.gcm.GcmRegistrar;
import org.solrefen.mycpd.models.Reminder;
import org.solrefen.mycpd.network.ApiClient;
import org.solrefen.mycpd.network.ApiException;
import org.solrefen.mycpd.network.ResultCallback;
import org.solrefen.mycpd.network.responses.GetFileResponse;
import org.solrefen.mycpd.utils.AppUtils;
import org.solrefen.mycpd.utils.TutorialPrefs;

public class CpdManager implements ReminderManager.SyncListener, Transfer.TransferListener, SyncScheduler.SyncPolicy, LoginManager.LoginStateListener {

    /**
     * The single instance made by getInstance; it lasts for the process and is only built while
     * the field is null.
     */
    private static CpdManager instance;

    private final Context context;
    private final LoginManager loginManager;

    /**
     * Created in initStorage; teardown sets every one of these back to null except
     * appraisalTracker.
     */
    private SyncStore fileStore;
    private ActivityResolver activityResolver;
    private ActivityManager activities;
    private TargetCreditsSync targetCredits;
    private HtmlCache htmlCache;
    private ReminderManager reminders;
    private SyncScheduler syncScheduler;
    private FileStore storage;
    private TagManager tags;
    private AppraisalTracker appraisalTracker;

    /**
     * True from the end of initStorage until the next teardown; the posted ready notification
     * checks it.
     */
    private boolean initialized;

    private List<SessionListener> sessionListeners = new ArrayList<>();
    private List<CpdManagerListener> managerListeners = new ArrayList<>();

    /**
     * Keeps the tag index in step with the activity list: adds, moves and edits reindex the item,
     * and removals drop it by id.
     */
    private ItemStore.ItemListener itemListener = new ItemStore.ItemListener() {
        @Override
        public void onItemAdded(ReminderData item, int index) {
            tags.indexReminder(item);
        }

        @Override
        public void onItemMoved(ReminderData item, int fromIndex, int toIndex) {
            tags.indexReminder(item);
        }

        @Override
        public void onItemRemoved(ReminderData item, int index) {
            tags.onEntryRemoved(item.getId());
        }

        @Override
        public void onItemChanged(ReminderData item, int index) {
            tags.indexReminder(item);
        }
    };

    /**
     * Only the login manager and HTML cache exist per process; everything else waits for onLogin,
     * because this object is the login manager's state listener.
     */
    private CpdManager(Context context) {
        this.context = context;
        this.loginManager = new LoginManager(context, this);
        this.htmlCache = new HtmlCache(context);
    }

    /**
     * Keeps the application context, so the singleton does not hold on to an activity. The first
     * call also warms the HTML and advice caches.
     */
    public static CpdManager getInstance(Context context) {
        if (instance == null) {
            instance = new CpdManager(context.getApplicationContext());
            instance.initSettings();
        }

        return instance;
    }

    /**
     * With clear set, the whole private cpd directory is deleted before use, and clear also
     * reaches ReminderManager and GcmRegistrar. syncable is passed to ReminderManager.
     */
    private void initStorage(boolean clear, boolean syncable) {
        if (clear) {
            File folder = context.getDir("cpd", Context.MODE_PRIVATE);
            if (folder.exists()) {
                AppUtils.deleteRecursively(folder);
            }
        }

        // getDir creates the directory again if it was just deleted.
        File folder = context.getDir("cpd", Context.MODE_PRIVATE);

        this.storage = new FileCacheStore(folder);
        this.fileStore = new CacheManager(context, storage, new CacheManager.Fetcher() {
            @Override
            public void fetch(String fileToken, Long version, final CacheManager.FetchCallback callback) {
                ApiClient.getInstance(context).downloadFile(fileToken, version, new ResultCallback<GetFileResponse>() {
                    @Override
                    public void onError(ApiException.ErrorType status) {
                        callback.onFailure();
                    }

                    @Override
                    public void onSuccess(GetFileResponse response) {
                        if (response.conflict || response.data == null) {
                            callback.onFailure();
                        } else {
                            callback.onSuccess(response.data);
                        }
                    }
                });
            }
        });
        // The order matters: the file store must exist before the components that take it.
        // activityResolver needs tags, reminders and syncScheduler already built.
        this.reminders = new ReminderManager(context, syncable, clear);
        this.reminders.addListener(this);
        this.tags = new TagManager(context, fileStore);
        this.syncScheduler = new SyncScheduler(context, fileStore, this, new SyncScheduler.Callback() {
            @Override
            public void onStorageExceeded() {
                // Warns in two ways: a notification with the fixed id 1, so a repeat replaces the
                // previous one, and a long toast.
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
                String message = "Syncing My CPD could not be completed because you have reached your storage limit.";

                NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
                style.bigText(message);

                builder.setSmallIcon(android.R.drawable.stat_sys_warning);
                builder.setContentTitle("My CPD: storage exceeded");
                builder.setContentText(message);
                builder.setStyle(style);
                builder.setAutoCancel(true);

                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                manager.notify(1, builder.build());

                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        });
        this.syncScheduler.addListener(this);
        this.activityResolver = new ActivityResolver(fileStore, tags, reminders, syncScheduler);
        this.activities = new ActivityManager(context, activityResolver);
        this.activities.addListener(itemListener);

        GcmRegistrar gcm = new GcmRegistrar(context);
        gcm.registerInBackground(clear);

        this.targetCredits = new TargetCreditsSync(context, fileStore);
        this.appraisalTracker = new AppraisalTracker(context, fileStore);

        // Set before the ready event is posted, so the posted check passes unless a teardown runs
        // first.
        this.initialized = true;

        notifyManagersReady();
    }

    private void initSettings() {
        htmlCache.preloadAll();
        AdviceCache.getInstance(context).getContent(false);
    }

    /**
     * The null checks let this run when nothing was built, for example a logout before any login.
     * Scheduler and reminders are stopped before their references are dropped.
     */
    private void teardown() {
        initialized = false;

        if (syncScheduler != null) {
            syncScheduler.stop();
        }

        storage = null;
        fileStore = null;
        activityResolver = null;
        if (activities != null) {
            activities.removeListener(itemListener);
        }
        activities = null;
        tags = null;
        syncScheduler = null;
        if (reminders != null) {
            reminders.stop();
        }
        reminders = null;
        targetCredits = null;

        notifyManagersClosed();
    }

    private void notifySyncStarted() {
        // Iterates a copy, so listeners can add or remove themselves during the callback without a
        // ConcurrentModificationException.
        ArrayList<SessionListener> tmp = new ArrayList<>(sessionListeners);
        for (SessionListener listener : tmp) {
            listener.onSyncStarted();
        }
    }

    private void notifySyncFinished() {
        ArrayList<SessionListener> tmp = new ArrayList<>(sessionListeners);
        for (SessionListener listener : tmp) {
            listener.onSyncFinished();
        }
    }

    public LoginManager getLoginManager() {
        return loginManager;
    }

    /**
     * Stores the hash both in the activity stats and under LastCPDUser, the key that getLastUser
     * reads back for onLogin.
     */
    public void saveLastUser(String userHash) {
        ActivityStats.setLastUserHashed(context, userHash);
        AppUtils.getDefaultPrefs(context).edit().putString("LastCPDUser", userHash).apply();
    }

    public void addSessionListener(SessionListener listener) {
        sessionListeners.add(listener);
    }

    public void addManagerListener(CpdManagerListener listener) {
        managerListeners.add(listener);
    }

    @Override
    public void onSyncStarted(ReminderManager manager) {
        notifySyncStarted();
    }

    @Override
    public void onSyncResult(ReminderManager manager, boolean success, List<Reminder> items) {
        notifySyncFinished();
    }

    @Override
    public void onStarted(Transfer transfer) {
        notifySyncStarted();
    }

    @Override
    public void onLogin(LoginManager manager) {
        // There are three cases. With no token, the stored user is kept and storage is not wiped.
        // With no stored user, storage is wiped. Otherwise storage and tutorial prefs are reset
        // only when the ids differ ignoring case, so a last user of abc and a new user of ABC
        // keeps the data.
        final String lastUser = getLastUser();
        String newUser = manager.getUserId();
        boolean reset = false;

        if (manager.isTokenMissing()) {
            newUser = lastUser;
        } else if (lastUser == null) {
            reset = true;
        } else {
            reset = !lastUser.equalsIgnoreCase(newUser);

            if (reset) {
                // destroy tutorial only when switching users
                TutorialPrefs.reset(context);
            }
        }

        // The second argument is false when the token is missing and becomes ReminderManager's
        // syncable flag.
        initStorage(reset, !manager.isTokenMissing());

        saveLastUser(newUser);

        // Must follow initStorage, which creates tags, activityResolver and activities. It
        // rebuilds tags from the store, loads the initial activities and indexes each one, then
        // starts both sync paths.
        tags.syncFromStore();
        activityResolver.resolveInitial(activities);
        for (int i = 0; i < activities.size(); i++) {
            ReminderData item = activities.getItem(i);
            tags.indexReminder(item);
        }
        flushSync();
    }

    public AppraisalTracker getAppraisal() {
        return appraisalTracker;
    }

    public void removeSessionListener(SessionListener listener) {
        sessionListeners.remove(listener);
    }

    public void removeManagerListener(CpdManagerListener listener) {
        managerListeners.remove(listener);
    }

    @Override
    public void onFinished(Transfer transfer) {
        // Activity and storage counts are recorded only while logged in; sync finished is
        // announced either way.
        if (loginManager.isLoggedIn()) {
            ActivityStats.setLastActivityCount(context, activities.size());
            ActivityStats.setLastStorageCount(context, fileStore.getUsage());
        }

        notifySyncFinished();
    }

    @Override
    public void onSessionExpired(LoginManager manager) {
        teardown();
    }

    public ObservableStore getActivities() {
        return activities;
    }

    @Override
    public void onLogout(LoginManager manager) {
        teardown();
    }

    public TagCollection getTags() {
        return tags;
    }

    public ReminderManager getReminders() {
        return reminders;
    }

    public TargetCreditsSync getTargetCredits() {
        return targetCredits;
    }

    public HtmlCache getHtmlCache() {
        return htmlCache;
    }

    public SyncStore getFileStore() {
        return fileStore;
    }

    public String getLastUser() {
        return AppUtils.getDefaultPrefs(context).getString("LastCPDUser", null);
    }

    /**
     * Posts to the main looper, so listeners run on the UI thread whichever thread called
     * initStorage.
     */
    public void notifyManagersReady() {
        Handler handler = new Handler(context.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A manager torn down before this runs, e.g. by a 401 during initStorage, is not
                // ready.
                if (!initialized) {
                    return;
                }
                for (CpdManagerListener l : managerListeners) {
                    l.onManagerReady(CpdManager.this);
                }
            }
        });
    }

    public void notifyManagersClosed() {
        Handler handler = new Handler(context.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Unlike the ready event there is no state check, so listeners hear of every
                // teardown.
                for (CpdManagerListener l : managerListeners) {
                    l.onManagerClosed(CpdManager.this);
                }
            }
        });
    }

    /**
     * Starts the file scheduler and a reminder sync; either one is skipped when it is null, as
     * before login or after teardown.
     */
    public void flushSync() {
        if (syncScheduler != null) {
            syncScheduler.start();
        }
        if (reminders != null) {
            reminders.sync();
        }
    }

    /**
     * True while the scheduler runs or reminders sync; false when neither is built.
     */
    public boolean isSyncing() {
        boolean local = syncScheduler != null && syncScheduler.isRunning();
        boolean remote = reminders != null && reminders.isSyncing();
        return remote || local;
    }

    public boolean isInitialized() {
        return initialized;
    }

    @Override
    public boolean isSyncEnabled() {
        // Checked by the scheduler as its sync policy; it needs a login, a token and a network
        // connection at the moment it is asked.
        return loginManager.isLoggedIn() && !loginManager.isTokenMissing() && AppUtils.isNetworkConnected(context);
    }

    /**
     * Started and finished events come from both reminder syncs and file transfers, so a listener
     * may see several of each.
     */
    public interface SessionListener {
        void onSyncFinished();

        void onSyncStarted();
    }

    /**
     * Ready is posted after storage is built; closed is posted after each teardown.
     */
    public interface CpdManagerListener {
        void onManagerReady(CpdManager manager);

        void onManagerClosed(CpdManager manager);
    }
}
