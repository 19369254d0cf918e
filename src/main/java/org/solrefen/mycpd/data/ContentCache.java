/*
 * Caches one string value under a preference key and hands out a parsed form of it. Subclasses
 * supply fetchContent, which reports a string or a failure through a FetchCallback, and
 * parseContent, which turns the stored string into the content type. getContent starts a refresh
 * when nothing is stored or a refresh is forced. refresh writes the fetched string to default
 * preferences, parses it and then notifies registered CacheListeners. A loading flag shared by
 * refresh and its callback keeps a second fetch from starting while one is running.
 */
package org.solrefen.mycpd.data;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.solrefen.mycpd.utils.AppUtils;

public abstract class ContentCache<CachedContent> {
    /**
     * Set by refresh and cleared in either FetchCallback method. While it is true, further refresh
     * calls return without fetching or notifying.
     */
    private boolean loading;
    private List<CacheListener<CachedContent>> listeners = new ArrayList<>();
    private final Context context;
    private final String preferenceKey;

    public ContentCache(Context context, String preferenceKey) {
        this.context = context;
        this.preferenceKey = preferenceKey;
    }

    private CachedContent loadStoredContent() {
        return parseContent(readStoredValue());
    }

    /**
     * Returns the stored string as it is when the final read happens, parsed. If fetchContent
     * completes later, the refresh started here does not change this return value, and with
     * nothing stored yet parseContent receives null.
     */
    public CachedContent getContent(boolean forceRefresh) {
        if (!hasStoredContent() || forceRefresh) {
            refresh();
        }

        return loadStoredContent();
    }

    /**
     * Hook run after a successful fetch: after parsing and before listeners hear onContentReady.
     * It does nothing unless overridden.
     */
    protected void onContentLoaded(CachedContent content) {

    }

    protected abstract void fetchContent(FetchCallback callback);

    public void addListener(CacheListener<CachedContent> listener){
        listeners.add(listener);
    }

    protected boolean hasStoredContent() {
        return AppUtils.getDefaultPrefs(context).contains(preferenceKey);
    }
    protected abstract CachedContent parseContent(String contentAsString);

    protected String readStoredValue() {
        return AppUtils.getDefaultPrefs(context).getString(preferenceKey, null);
    }

    public void removeListener(CacheListener<CachedContent> listener){
        listeners.remove(listener);
    }

    protected boolean isLoading() {
        return loading;
    }

    protected void refresh() {
        if (isLoading()) return;

        loading = true;

        // Listeners are copied before the loop, so a listener may add or remove listeners from
        // inside its callback without disturbing the iteration.
        for (CacheListener<CachedContent> listener : new ArrayList<>(listeners))
            listener.onLoadStarted(ContentCache.this);

        fetchContent(new FetchCallback() {
            @Override
            public void onFailed() {
                // Cleared before notifying, so a listener can call refresh again from
                // onLoadFailed.
                loading = false;
                for (CacheListener<CachedContent> listener : new ArrayList<>(listeners))
                    listener.onLoadFailed(ContentCache.this);
            }

            @Override
            public void onFetched(String content) {
                loading = false;
                // Saved before parsing, so the value is kept even if parsing throws. This path
                // ends with onContentReady, never onLoadFailed.
                AppUtils.getDefaultPrefs(context).edit().putString(preferenceKey, content).apply();
                CachedContent cachedContent = parseContent(content);
                onContentLoaded(cachedContent);
                for (CacheListener<CachedContent> listener : new ArrayList<>(listeners))
                    listener.onContentReady(ContentCache.this, cachedContent);
            }
        });
    }

    protected Context getContext() {
        return context;
    }

    protected interface FetchCallback {
        void onFailed();
        void onFetched(String content);
    }

    public interface CacheListener<CachedContent> {
        void onLoadStarted(ContentCache<CachedContent> contentCache);
        void onContentReady(ContentCache<CachedContent> contentCache, CachedContent content);
        void onLoadFailed(ContentCache<CachedContent> contentCache);
    }
}
