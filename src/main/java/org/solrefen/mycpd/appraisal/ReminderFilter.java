/*
 * Keeps an in-memory list of ReminderData sorted newest first, with undated entries last, plus a
 * map from id to item, and tells listeners about each add, move, change or removal. Notifications
 * are posted to the instance's handler and run there under the instance lock, against a snapshot
 * of the strong listeners and the weak ones still reachable. Queries build a FilteredList on one
 * background thread shared by all instances, then hand it back through the instance handler.
 */
package org.solrefen.mycpd.appraisal;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.solrefen.mycpd.rules.api.ItemStore;
import org.solrefen.mycpd.rules.api.ReminderData;
import org.solrefen.mycpd.rules.api.Rule;

public class ReminderFilter implements ItemStore {

	/**
	 * Thread on which listener notifications and query results are delivered; the Context
	 * constructor gives it the main looper.
	 */
	Handler handler;
	static Handler filterHandler;

	static {
		// One background thread for the whole class, started once when the class loads; every
		// query from every instance is queued on it, so filters are built one at a time.
		HandlerThread filterThread = new HandlerThread("com.example.CPDFilterThread");
		filterThread.start();
		filterHandler = new Handler(filterThread.getLooper());
	}

	/**
	 * Kept sorted by sortItems after each insert or replace; the indexes sent to listeners refer
	 * to this order.
	 */
	List<ReminderData> items = new ArrayList<>();
	Map<String,ReminderData> itemsById = new HashMap<>();
	/**
	 * Listeners held weakly; entries whose referent has been collected are pruned when the next
	 * notification runs.
	 */
	List<WeakReference<ItemListener>> weakListeners = new ArrayList<>();
	List<ItemListener> listeners = new ArrayList<>();

	public ReminderFilter(Context context)
	{
		this(new Handler(context.getMainLooper()));
	}

	public ReminderFilter(Handler handler)
	{
		this.handler = handler;
	}

	/**
	 * Dispatch happens later on handler, so a listener receives the values the caller captured in
	 * the notifier, possibly after further changes to the list.
	 */
	private synchronized void postNotification(final ObserverNotifier notifier) {
		handler.post(new Runnable() {

			@Override
			public void run() {
				synchronized (ReminderFilter.this) {
					// Both lists are copied, so a listener can add or remove listeners during
					// dispatch without disturbing these loops.
					List<ItemListener> runListeners = new ArrayList<>(listeners);
					List<WeakReference<ItemListener>> weakListeners2 = new ArrayList<>(weakListeners);
					for (WeakReference<ItemListener> listenerRef : weakListeners2) {
						if (listenerRef.get() == null)
							weakListeners.remove(listenerRef);
						else
							runListeners.add(listenerRef.get());
					}

					for (ItemListener listener : runListeners) {
						notifier.dispatch(listener);
					}
				}
			}
		});
	}

	private interface ObserverNotifier
	{
		void dispatch(ItemListener listener);
	}

	/**
	 * new Handler() binds to the calling thread's looper, so this must be called on a thread that
	 * has one.
	 */
	public static ReminderFilter createDefault() {
		return new ReminderFilter(new Handler());
	}

	private synchronized void sortItems() {
		Collections.sort(items, new Comparator<ReminderData>() {

			@Override
			public int compare(ReminderData lhs, ReminderData rhs) {
				// Newest date first: comparing an item dated Jan 1 with one dated Mar 1 gives a
				// positive result, so Mar sorts ahead. A dated item always precedes an undated
				// one, and two undated items compare equal and keep their order, since
				// Collections.sort is stable.
				if (lhs.getDate() != null && rhs.getDate() != null)
					return rhs.getDate().compareTo(lhs.getDate());
				if (lhs.getDate() != null)
					return -1;
				else if (rhs.getDate() != null)
					return 1;
				return 0;
			}
		});
	}

	private void removeWeakListener(final ItemListener listener) {
		synchronized (this) {
			// Compares by identity and drops every matching entry; iterates a copy so removal does
			// not break the loop.
			for (WeakReference<ItemListener> itemListenerRef: new ArrayList<>(weakListeners)) {
				if (itemListenerRef.get() == listener) {
					weakListeners.remove(itemListenerRef);
				}
			}
		}
	}


	private void removeStrongListener(final ItemListener listener) {
		synchronized (this) {
			// The iterator's remove lets every identical entry be dropped in one pass.
			Iterator<ItemListener> itemListenerIt = listeners.iterator();
			while (itemListenerIt.hasNext()) {
				ItemListener curListener = itemListenerIt.next();
				if (curListener == listener) {
					itemListenerIt.remove();
				}
			}
		}
	}

	@Override
	public synchronized int size() {
		return items.size();
	}

	@Override
	public synchronized ReminderData getItem(int index) {
		return items.get(index);
	}

	@Override
	public synchronized ReminderData getItemByName(String name) {
		return itemsById.get(name);
	}

	@Override
	public synchronized Handle query(Rule rule, Callback callback)
	{
		return query(rule, true, callback);
	}

	@Override
	public synchronized Handle query(Rule rule, boolean follow, final Callback callback) {
		// The handle is returned at once; the filter is built later on the shared background
		// thread.
		final FilterHandle handle = new FilterHandle();
		filterHandler.post(new Runnable() {

			@Override
			public void run() {
				final ItemStore filteredItemStore = new FilteredList(handler, ReminderFilter.this, rule, follow, handle);
				handler.post(new Runnable() {

					@Override
					public void run() {
						// Cancelling only changes what the callback receives: the list has already
						// been built, and the callback still runs, with null.
						if (handle.isCancelled())
							callback.onResult(null);
						else
							callback.onResult(filteredItemStore);
					}
				});
			}
		});
		return handle;
	}
	
	private static class FilterHandle implements Handle
	{
		boolean cancelled;

		@Override
		public void cancel() {
			this.cancelled = true;
		}

		@Override
		public boolean isCancelled() {
			return this.cancelled;
		}

	}

	/**
	 * Rebuilds both collections and sorts them without notifying any listener.
	 */
	protected void replaceItems(List<ReminderData> items)
	{
		synchronized (this) {
			this.items.clear();
			this.itemsById.clear();
			for (ReminderData item : items) {
				this.items.add(item);
				// Keyed by id. With duplicate ids both stay in the list, but the map keeps
				// only the last.
				this.itemsById.put(item.getId(), item);
			}
			sortItems();
		}
	}

	public synchronized void replaceItem(final ReminderData item, final ReminderData newItem)
	{
		// The old position is taken before sorting and the new one after. With dates [Mar, Feb,
		// Jan], replacing Feb at 1 by an April item sorts to [Apr, Mar, Jan], newIndex 0, so
		// listeners get onItemMoved(newItem, 1, 0). An item not in the list is ignored.
		final int index = items.indexOf(item);
		if (index >= 0) {
			items.set(index, newItem);
			sortItems();
			final int newIndex = items.indexOf(newItem);
			// The old id is dropped before the new one is put, so an unchanged id ends up mapped
			// to newItem.
			itemsById.remove(item.getId());
			itemsById.put(newItem.getId(), newItem);
			postNotification(new ObserverNotifier() {

				@Override
				public void dispatch(ItemListener listener) {
					if (index != newIndex)
						listener.onItemMoved(newItem, index, newIndex);
					else
						listener.onItemChanged(newItem, newIndex);
				}
			});
		}
	}

	/**
	 * With notify false the item is added and sorted but no listener hears of it.
	 */
	public synchronized void insertItem(final ReminderData item, boolean notify)
	{
		items.add(item);
		itemsById.put(item.getId(), item);
		sortItems();
		final int index = items.indexOf(item);
		if (notify)
		{
			postNotification(new ObserverNotifier() {

				@Override
				public void dispatch(ItemListener listener) {
					listener.onItemAdded(item, index);
				}
			});
		}
	}

	public void removeItemById(String id) {
		synchronized (this) {
			for(int i = 0; i < items.size(); ++i)
			{
				final ReminderData r = items.get(i);
				if (r.getId().equals(id))
				{
					items.remove(i);
					itemsById.remove(id);
					// Each matching item gets its own onItemRemoved carrying the index it was
					// removed from.
					final int index = i;
					postNotification(new ObserverNotifier() {

						@Override
						public void dispatch(ItemListener listener) {
							listener.onItemRemoved(r, index);
						}
					});
				}
			}
		}
	}

	public synchronized void addItemAndNotify(ReminderData item)
	{
		insertItem(item, true);
	}

	@Override
	public synchronized void addListener(ItemListener listener) {
		listeners.add(listener);
    }

	// Registers the listener through a weak reference.
	@Override
	public synchronized void addWeakListener(ItemListener listener) {
		weakListeners.add(new WeakReference<ItemStore.ItemListener>(listener));
	}

	@Override
	public synchronized void removeListener(ItemListener listener) {
		// Drops the listener from both lists, so it stops receiving notifications however it was
		// added.
		removeWeakListener(listener);
		removeStrongListener(listener);
	}
}
