/*
 * Keeps the user's reminders in two stores persisted as JSON in the default shared preferences:
 * the main list, whose changes are reported to SyncListeners, and a pending list of local changes
 * not yet sent to the server. Adding or deleting goes straight to ApiClient when the network is up
 * and remote use is enabled; otherwise the change is applied to the main list and queued as
 * pending. sync() fetches the server list, replaces the main list, then replays pending entries
 * one at a time, each step started from the previous one's callback. stop() ends replay and makes
 * sync and remote-add results be ignored.
 */
package org.solrefen.mycpd.appraisal;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solrefen.mycpd.models.Reminder;
import org.solrefen.mycpd.network.ApiClient;
import org.solrefen.mycpd.network.ApiException.ErrorType;
import org.solrefen.mycpd.network.ResultCallback;
import org.solrefen.mycpd.utils.AppUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReminderManager {
	/**
	 * Set by stop() and never cleared; checked before each replay step and in the remote add and
	 * sync success callbacks.
	 */
	private boolean stopped;
	private final Context context;
	/**
	 * Guards sync() against a second fetch while one is in flight; cleared in both fetch
	 * callbacks.
	 */
	boolean syncing;
	ReminderStore store;
	/**
	 * Entries marked deleted are pending server deletes, the rest pending adds; it has no
	 * listener, so its changes are not reported.
	 */
	ReminderStore unsyncedStore;
	List<SyncListener> listeners = new ArrayList<>();
	private final boolean remoteEnabled;

	public ReminderManager(Context context, boolean remoteEnabled, boolean clean)
	{
		this.context = context;
		this.remoteEnabled = remoteEnabled;
		store = new ReminderStore(context, "reminders_json_string", new StoreListener() {

			@Override
			public void onChanged(ReminderStore store, boolean notify, List<Reminder> oldReminders) {
				notifyListeners(notify, oldReminders);
			}
		});
		unsyncedStore = new ReminderStore(context, "unsynced_reminders_json_string", null);
		// The stores have already loaded in their constructors, so clean wipes both the in-memory
		// lists and the stored preference values.
		if (clean)
		{
			store.clear();
			unsyncedStore.clear();
		}
	}

	/**
	 * Walks the list by index with one server call per reminder; the next step starts only from
	 * the current call's callback, so calls never overlap. An entry whose call fails for any other
	 * reason stays pending for a later sync.
	 */
	private void syncFrom(int currentIndex, final List<Reminder> remindersList) {
		if (currentIndex >= remindersList.size())
			return;

		if (stopped)
			return;

		final int nextIndex = currentIndex + 1;
		final Reminder reminder = remindersList.get(currentIndex);
		if (reminder.deleted)
		{
			deleteRemote(reminder, new DeleteCallback() {
				@Override
				public void onDeleted(ReminderManager manager) {
					unsyncedStore.removeAndNotify(reminder);
					store.removeAndNotify(reminder);
					syncFrom(nextIndex, remindersList);
				}

				@Override
				public void onDeleteFailed(ReminderManager manager, ErrorType error) {
					// HTTP 404 means the server no longer has it, so the pending delete is
					// dropped.
					if (error == ErrorType.HttpResponse && error.getHttpCode() == 404)
					{
						unsyncedStore.removeAndNotify(reminder);
					}
					syncFrom(nextIndex, remindersList);
				}
			});
		}
		else
		{
			addRemote(reminder.activityId, reminder.message, reminder.date, new AddCallback() {
				@Override
				public void onAdded(ReminderManager manager, Reminder newReminder) {
					// Stores match by activityId, so this clears the pending entry that
					// addRemote's success path has just replaced with newReminder.
					unsyncedStore.removeAndNotify(newReminder);
					syncFrom(nextIndex, remindersList);
				}

				@Override
				public void onAddFailed(ReminderManager manager, ErrorType error) {
					// HTTP 409 is taken as the server already having it, so the pending add is
					// dropped.
					if (error == ErrorType.HttpResponse && error.getHttpCode() == 409)
					{
						unsyncedStore.removeAndNotify(reminder);
					}
					syncFrom(nextIndex, remindersList);
				}
			});
		}
	}

	private void removeLocally(final Reminder reminder, final DeleteCallback callback) {
		if (reminder == null) {
			callback.onDeleteFailed(this, ErrorType.Other);
			return;
		}
		// Filed as pending with deleted set, replacing any pending add with the same activityId,
		// then dropped from the main list; a non-null reminder always reports success.
		reminder.deleted = true;
		unsyncedStore.addAndNotify(reminder);
		store.removeAndNotify(reminder);
		callback.onDeleted(this);
	}

	private void notifyListeners(boolean notify, List<Reminder> oldReminders)
	{
		for(SyncListener listener: listeners)
		{
			listener.onSyncResult(this, notify, oldReminders);
		}
	}

	/**
	 * Offline add: the reminder goes into both stores, but only the main store's add fires
	 * onChanged.
	 */
	private void addLocally(String activityId, String message, Date date, final AddCallback callback) {
		final Reminder newReminder = new Reminder();
		newReminder.activityId = activityId;
		newReminder.date = date;
		newReminder.message = message;
		newReminder.sent = false;
		unsyncedStore.addAndNotify(newReminder);
		store.addAndNotify(newReminder);
		callback.onAdded(this, newReminder);
	}

	private void notifySyncStarted() {
		for(SyncListener listener: listeners)
		{
			listener.onSyncStarted(this);
		}
	}

	private void syncPending() {
		// A copy, because removeAndNotify shrinks the live pending list while it is being walked by
		// index.
		syncFrom(0, new ArrayList(unsyncedStore.getReminders()));
	}

	public Reminder getReminder(int i)
	{
		// Indexes into the main list, which is kept in ascending date order.
		return store.getReminders().get(i);
	}

	public Reminder getReminderByActivityId(String activityId)
	{
		return store.getByActivityId(activityId);
	}

	public void stop()
	{
		stopped = true;
	}

	public void addReminder(String activityId, String message, Date date, AddCallback callback)
	{
		// Connectivity is checked once per call; the callback fires before this returns on the
		// local path, and from ApiClient's callback on the remote path.
		if (AppUtils.isNetworkConnected(context) && remoteEnabled)
			addRemote(activityId, message, date, callback);
		else
			addLocally(activityId, message, date, callback);
	}

	public void deleteReminder(String activityId, DeleteCallback callback) {
		// Null when no reminder has this id. Both paths report that as ErrorType.Other.
		Reminder reminder = getReminderByActivityId(activityId);
		if (AppUtils.isNetworkConnected(context) && remoteEnabled)
			deleteRemote(reminder, callback);
		else
			removeLocally(reminder, callback);
	}

	public void addListener(SyncListener listener)
	{
		listeners.add(listener);
	}

	public int getReminderCount() {
		return store.getReminders().size();
	}

	public void removeListener(SyncListener listener)
	{
		listeners.remove(listener);
	}

	public List<Reminder> getReminders()
	{
		// A copy, so changes to the returned list do not reach the store.
		return new ArrayList<>(store.getReminders());
	}

	private void deleteRemote(final Reminder reminder, final DeleteCallback callback) {
		if (reminder != null)
		{
			// Success removes the reminder, matched by activityId, from both stores before the
			// callback runs.
			ApiClient.getInstance(context).deleteReminder(reminder.activityId, new ResultCallback<Void>() {

				@Override
				public void onSuccess(Void result) {
					unsyncedStore.removeAndNotify(reminder);
					store.removeAndNotify(reminder);
					callback.onDeleted(ReminderManager.this);
				}

				@Override
				public void onError(ErrorType error) {
					callback.onDeleteFailed(ReminderManager.this, error);
				}
			});
		}
		else
			callback.onDeleteFailed(this, ErrorType.Other);
	}

	private void addRemote(final String activityId, final String message,
						   final Date date , final AddCallback callback) {
		ApiClient.getInstance(context).addReminder(activityId, message, date, new ResultCallback<Void>() {

			@Override
			public void onSuccess(Void result) {
				// If stop() was called before the response, the result is dropped and callback is
				// never called; errors are still reported.
				if (stopped)
					return;

				// Built from the arguments, not from the response.
				final Reminder newReminder = new Reminder();
				newReminder.activityId = activityId;
				newReminder.date = date;
				newReminder.message = message;
				newReminder.sent = false;
				unsyncedStore.addAndNotify(newReminder);
				store.addAndNotify(newReminder);
				callback.onAdded(ReminderManager.this, newReminder);
			}

			@Override
			public void onError(final ErrorType error) {
				callback.onAddFailed(ReminderManager.this, error);
			}
		});
	}

	public void sync()
	{
		// A call while a fetch is running is ignored; listeners get onSyncStarted only for fetches
		// actually started.
		if (!syncing)
		{
			syncing = true;
			notifySyncStarted();
			ApiClient client = ApiClient.getInstance(context);
			client.fetchReminders(new ResultCallback<List<Reminder>>() {

				@Override
				public void onSuccess(List<Reminder> reminders) {
					syncing = false;
					if (!stopped)
					{
						// The previous list instance goes to listeners with newData true.
						List<Reminder> oldReminders = store.replaceAll(reminders);
						notifyListeners(true, oldReminders);
						if (remoteEnabled)
							syncPending(); //Call syncPending after store has been updated.
					}
				}

				@Override
				public void onError(ErrorType error) {
					// On failure the main list is untouched and listeners get newData false with
					// an empty old list; stopped is not checked here.
					syncing = false;
					notifyListeners(false, new ArrayList<Reminder>());
				}
			});
		}
	}

	public boolean isSyncing() {
		return syncing;
	}

	private interface StoreListener
	{
		void onChanged(ReminderStore store, boolean notify, List<Reminder> oldReminders);
	}
	public interface SyncListener
	{
		void onSyncStarted(ReminderManager manager);
		void onSyncResult(ReminderManager manager, boolean newData, List<Reminder> oldData);
	}
	public interface AddCallback
	{
		void onAdded(ReminderManager manager, Reminder newReminder);
		void onAddFailed(ReminderManager manager, ErrorType error);
	}
	public interface DeleteCallback
	{
		void onDeleted(ReminderManager manager);
		void onDeleteFailed(ReminderManager manager, ErrorType error);
	}

	/**
	 * A sorted list of reminders with an activityId index, loaded from one preference key at
	 * construction and written back in full on each change.
	 */
	private static class ReminderStore
	{
		private List<Reminder> reminders = new ArrayList<>();
		Map<String,Reminder> remindersById = new HashMap<>();
		private final Context context;
		private final String key;
		private final StoreListener listener;

		public ReminderStore(Context c, String key, StoreListener listener)
		{
			context = c;
			this.key = key;
			this.listener = listener;
			load();
		}

		private Reminder fromJson(JSONObject obj) throws JSONException {
			Reminder reminder = new Reminder();
			// activityID, date, sent and message are required, so an entry missing one throws and
			// is left out by loadFromPrefs; deleted defaults to false.
			reminder.activityId = obj.getString("activityID");
			reminder.date = new Date(obj.getLong("date"));
			reminder.sent = obj.getBoolean("sent");
			reminder.message = obj.getString("message");
			reminder.deleted = obj.optBoolean("deleted");
			return reminder;
		}

		private synchronized boolean removeByActivityId(String activityID)
		{
			boolean removed = false;
			// Removes through the map, so the list loses the stored instance with this activityId,
			// not necessarily the object the caller holds; saves only when something was removed.
			Reminder r = remindersById.remove(activityID);
			if (r != null)
			{
				reminders.remove(r);
				save();
				return true;
			}
			return removed;
		}

		private JSONObject toJson(Reminder r) throws JSONException {
			JSONObject obj = new JSONObject();
			obj.put("activityID", r.activityId);
			obj.put("sent", r.sent);
			// date must be non-null here, being stored as milliseconds since the epoch.
			obj.put("date", r.date.getTime());
			obj.put("message", r.message);
			obj.put("deleted", r.deleted);
			return obj;
		}
		private void load() {
			for(Reminder reminder: loadFromPrefs())
			{
				add(reminder);
			}
			// Ascending date order, the reverse of ReminderFilter's.
			sortByDate();
		}
		private synchronized void addAndNotify(Reminder reminder)
		{
			add(reminder);
			sortByDate();
			save();
			if (listener != null)
				listener.onChanged(this, true, new ArrayList<Reminder>());
		}
		private List<Reminder> loadFromPrefs()
		{
			synchronized (this) {
				List<Reminder> reminders = new ArrayList<>();
				// A missing key reads as an empty array; a value that does not parse as an array
				// yields an empty list.
				String json = AppUtils.getDefaultPrefs(context).getString(key, "[]");
				try {
					JSONArray arr = new JSONArray(json);
					for (int i = 0; i < arr.length(); ++i) {
						try {
							reminders.add(fromJson(arr.getJSONObject(i)));
						} catch (JSONException e) {
							//TODO handle error
						}
					}
				} catch (JSONException e) {
					//TODO handle error
				}
				return reminders;
			}
		}
		private synchronized boolean removeReminder(Reminder reminder)
		{
			return removeByActivityId(reminder.activityId);
		}

		private synchronized void save()
		{
			saveToPrefs(reminders);
		}
		
		public Reminder getByActivityId(String activityId) {
			return remindersById.get(activityId);
		}

		public void clear() {
			// apply writes asynchronously, while saveToPrefs uses commit, which writes before
			// returning.
			AppUtils.getDefaultPrefs(context).edit().remove(key).apply();
			reminders.clear();
			remindersById.clear();
		}

		public void saveToPrefs(List<Reminder> added) {
			JSONArray arr = new JSONArray();
			for(Reminder r: added)
			{
				try {
					arr.put(toJson(r));
				} catch (JSONException e) {
					//TODO Handle error.
				}
			}
			String s = arr.toString();
			AppUtils.getDefaultPrefs(context).edit().putString(key, s).commit();
		}

		/**
		 * Replaces any entry with the same activityId, firing onChanged for the one removed, then
		 * appends without sorting, so callers sort afterwards. Loading two saved entries with
		 * activityId "a" keeps only the second.
		 */
		public synchronized void add(Reminder r) {
			removeAndNotify(r);
			reminders.add(r);
			remindersById.put(r.activityId, r);
		}

		public List<Reminder> getReminders() {
			// The live list, reordered and swapped out by later calls.
			return reminders;
		}

		public List<Reminder> replaceAll(final List<Reminder> reminders2) {
			synchronized (this) {
				// The old list object is returned as is rather than copied, since a new list takes
				// its place.
				List<Reminder> oldReminders = reminders;
				reminders = new ArrayList<>();
				remindersById.clear();
				for (Reminder reminder : reminders2) {
					add(reminder);
				}
				sortByDate();
				save();
				return oldReminders;
			}
		}

		public synchronized void removeAndNotify(Reminder reminder) {
			//Remove the old reminder.
			if (removeReminder(reminder)) {
				if (listener != null)
				{
					List<Reminder> oldReminders = new ArrayList<>();
					oldReminders.add(reminder);
					listener.onChanged(this, true, oldReminders);
				}
			}
		}

		public synchronized void sortByDate() {
			Collections.sort(reminders, new Comparator<Reminder>() {

				@Override
				public int compare(Reminder a, Reminder b) {
					return a.date.compareTo(b.date);
				}
			});
		}
	}
}
