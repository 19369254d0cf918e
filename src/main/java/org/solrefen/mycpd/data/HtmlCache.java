/*
 * Fetches named HTML sections from the API and keeps the latest copy of each in a private shared
 * preferences file, keyed by the enum constant's name. load always asks the network first.
 * FetchCallback stores a successful result and reports it, and on error it falls back to the
 * stored copy. preloadAll fetches, with no listener, any of the six content sections not yet
 * stored.
 */
package org.solrefen.mycpd.data;

import android.content.Context;
import android.content.SharedPreferences;

import org.solrefen.mycpd.network.ApiClient;
import org.solrefen.mycpd.network.ApiException;
import org.solrefen.mycpd.network.ResultCallback;

public class HtmlCache {

    //
    // Sections are stored in shared preferences. When a fetch fails,
    // the stored copy is handed to the listener if there is one.
    //
    public interface HtmlCacheListener {
        void onHtmlLoaded(String html, HtmlSection section);

        void onHtmlError(ApiException.ErrorType type, HtmlSection section);
    }

    public enum HtmlSection {
        COMMUNICATION, KNOWLEDGE, TRUST, OVERVIEW, SAFETY, ABOUT, NOT_FOUND
    }

    private Context context;
    public HtmlCache(Context context) {
        this.context = context;
    }

    private void store(String html, HtmlSection section) {
        SharedPreferences.Editor editor = prefs().edit();
        editor.putString(section.toString(), html);
        // commit writes synchronously, so isCached and read see the new value as soon as this
        // returns.
        editor.commit();
    }

    private void ensureCached(HtmlSection section) {
        if(!isCached(section)) {
            // With a null listener, the fetch only stores its result and any failure is dropped.
            load(section, null);
        }
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences("org.solrefen.mycpd.html_cache", Context.MODE_PRIVATE);
    }

    private String read(HtmlSection section) {
        return prefs().getString(section.toString(), null);
    }

    private boolean isCached(HtmlSection section) {
        return prefs().contains(section.toString());
    }

    /**
     * NOT_FOUND is not preloaded.
     */
    public void preloadAll() {
        ensureCached(HtmlSection.COMMUNICATION);
        ensureCached(HtmlSection.KNOWLEDGE);
        ensureCached(HtmlSection.TRUST);
        ensureCached(HtmlSection.OVERVIEW);
        ensureCached(HtmlSection.SAFETY);
        ensureCached(HtmlSection.ABOUT);
    }

    /**
     * A cached copy does not skip the request; it is used only if the request fails.
     */
    public void load(HtmlSection section, final HtmlCacheListener listener) {
        FetchCallback callback = new FetchCallback(section, listener);
        ApiClient.getInstance(context).getSectionContent(section, callback);
    }

    private class FetchCallback implements ResultCallback<String> {
        private HtmlSection section;
        private HtmlCacheListener listener;

        private FetchCallback(HtmlSection s, HtmlCacheListener l) {
            this.section = s;
            this.listener = l;
        }

        @Override
        public void onSuccess(String html) {
            store(html, section);

            if (listener != null) {
                listener.onHtmlLoaded(html, section);
            }
        }

        @Override
        public void onError(ApiException.ErrorType type) {
            // Without a listener, an error is ignored and the stored copy is left as it is.
            if (listener != null) {
                if (isCached(section)){
                    listener.onHtmlLoaded(read(section), section);
                } else {
                    listener.onHtmlError(type, section);
                }
            }
        }
    }
}
