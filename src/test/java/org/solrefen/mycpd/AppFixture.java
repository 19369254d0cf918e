package org.solrefen.mycpd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import org.solrefen.mycpd.appraisal.CpdManager;
import org.solrefen.mycpd.data.AdviceCache;
import org.solrefen.mycpd.data.LoginManager;
import org.solrefen.mycpd.hottopics.HotTopicStore;
import org.solrefen.mycpd.network.ApiClient;
import org.solrefen.mycpd.rules.api.ObservableStore;
import org.solrefen.mycpd.rules.api.ReminderData;
import org.solrefen.mycpd.rules.api.ReminderEditor;
import org.solrefen.mycpd.storage.cache.SyncScheduler;
import org.solrefen.mycpd.storage.file.SyncItem;

import portal.PortalServer;

/**
 * Test helper: the portal stand-in on a free loopback port with the app pointed at it, and the
 * app's process singletons cleared, as in a fresh process.
 */
public class AppFixture {
    public final PortalServer portal;
    public final File contentDir;

    public AppFixture() throws Exception {
        // The last test's syncs stop, so none of their later requests reach this portal.
        java.lang.reflect.Field last = CpdManager.class.getDeclaredField("instance");
        last.setAccessible(true);
        CpdManager previous = (CpdManager) last.get(null);
        if (previous != null && previous.isInitialized()) {
            previous.getReminders().stop();
            java.lang.reflect.Field sync = CpdManager.class.getDeclaredField("syncScheduler");
            sync.setAccessible(true);
            ((SyncScheduler) sync.get(previous)).stop();
        }
        for (Class<?> type : new Class<?>[]{CpdManager.class, ApiClient.class, AdviceCache.class, HotTopicStore.class}) {
            java.lang.reflect.Field field = type.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        // The file provider would keep the storage folders of the first test's sandbox.
        java.lang.reflect.Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        contentDir = Files.createTempDirectory("content").toFile();
        for (File file : new File("stubs/portal/content").listFiles()) copy(file, new File(contentDir, file.getName()));
        portal = new PortalServer(0, Files.createTempDirectory("portal").toFile(), contentDir);
        System.setProperty("mycpd.portal", portal.url());
    }

    private static void copy(File from, File to) throws Exception {
        if (from.isDirectory()) {
            to.mkdirs();
            for (File file : from.listFiles()) copy(file, new File(to, file.getName()));
        } else {
            Files.copy(from.toPath(), to.toPath());
        }
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    public static CpdManager cpd() {
        return CpdManager.getInstance(context());
    }

    /**
     * Runs the main looper until the condition holds, for at most 15 seconds.
     */
    public static void waitFor(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (System.currentTimeMillis() < end) {
                ShadowLooper.idleMainLooper();
                if (condition.call()) return;
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(what, e);
        }
        fail("Timed out waiting for " + what);
    }

    /**
     * Registers an account through the app's registration path and waits for its session.
     */
    public void register(String email, String password) {
        final String[] token = new String[1];
        cpd().getLoginManager().register(email, password, "3", "Test", "Other", new LoginManager.TokenCallback() {
            @Override
            public void onToken(String t) {
                token[0] = t;
            }

            @Override
            public void onFailure(int message) {
                token[0] = "failed " + message;
            }
        });
        waitFor("registration", () -> token[0] != null);
        if (token[0].startsWith("failed")) fail(token[0]);
        waitFor("the first sync", () -> !cpd().isSyncing());
    }

    /** A new activity from the store, checked out for editing. */
    public static ReminderEditor newActivity() {
        final ReminderEditor[] editor = new ReminderEditor[1];
        cpd().getActivities().create(new ObservableStore.Observer() {
            @Override
            public void onFailed() {
                fail("activity not created");
            }

            @Override
            public void onCreated(ReminderEditor created) {
                editor[0] = created;
            }
        });
        waitFor("a new activity", () -> editor[0] != null);
        return editor[0];
    }

    public static void save(ReminderEditor editor) {
        final boolean[] saved = new boolean[1];
        editor.save(new ReminderEditor.ItemEditorListener() {
            @Override
            public void onSuccess() {
                saved[0] = true;
            }

            @Override
            public void onFailure() {
                fail("save failed");
            }
        });
        waitFor("the save", () -> saved[0]);
    }

    public static ReminderEditor checkout(ReminderData item) {
        final ReminderEditor[] editor = new ReminderEditor[1];
        item.edit(checkedOut -> editor[0] = checkedOut);
        waitFor("the checkout", () -> editor[0] != null);
        return editor[0];
    }

    /** The activity as the store holds it once it was read back from its file. */
    public static ReminderData reloaded(final String id, final String subject) {
        waitFor("the activity read back", () -> {
            ReminderData item = cpd().getActivities().getItemByName(id);
            return item != null && subject.equals(item.getTitle());
        });
        return cpd().getActivities().getItemByName(id);
    }

    /** Saves a new activity with this title and returns its id once it is in the store. */
    public static String activity(String subject) {
        ReminderEditor editor = newActivity();
        editor.setTitle(subject);
        save(editor);
        reloaded(editor.getId(), subject);
        return editor.getId();
    }

    /** Logs in through LoginManager, accepting the terms; returns "in" or the error's code. */
    public static String logIn(String email, String password) {
        final String[] result = new String[1];
        cpd().getLoginManager().login(email, password, new LoginManager.LoginListener() {
            @Override
            public void onLoggedIn() {
                result[0] = "in";
            }

            @Override
            public void onError(int message) {
                result[0] = String.valueOf(message);
            }

            @Override
            public void onTermsRequired(String version, String terms, LoginManager.AcceptCallback callback) {
                callback.accept(() -> result[0] = "in");
            }

            @Override
            public void onOfflineLoginOffered(LoginManager.ProceedCallback retryCallback) {
                result[0] = "offline offered";
            }
        });
        waitFor("the login", () -> result[0] != null);
        return result[0];
    }

    /** Ends the session as an expired one does. */
    public static void logOut() {
        final boolean[] done = new boolean[1];
        cpd().getLoginManager().logout(result -> done[0] = true);
        waitFor("the logout", () -> done[0]);
    }

    /** Builds the activity that the last tap started, and checks that it is of this type. */
    public static <T extends Activity> T started(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The data of a stored file as text, or "error" when it can't be read. */
    public static String text(SyncItem item) {
        final String[] text = new String[1];
        item.readData(new SyncItem.DataCallback() {
            @Override
            public void onError(SyncItem.DataError error) {
                text[0] = "error";
            }

            @Override
            public void onData(byte[] data) {
                text[0] = new String(data, StandardCharsets.UTF_8);
            }
        });
        waitFor("the file's data", () -> text[0] != null);
        return text[0];
    }
}
