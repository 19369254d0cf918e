/*
 * Loads the advice list from the API, parses it into Advice objects and warms the image cache for
 * their pictures. It extends ContentCache under the key "stored_advice". fetchContent hands the
 * raw server text to the base class, and parseContent turns raw text into an array. The two
 * content hooks prefetch images, both for newly loaded content and for a copy already stored. The
 * nested helpers swallow JSON errors and return partial or empty values, while an advice item or
 * case study missing a required field becomes null and is passed through AppUtils.withoutNulls.
 */
package org.solrefen.mycpd.data;

import android.content.Context;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.solrefen.mycpd.models.ActivityTemplate;
import org.solrefen.mycpd.models.advice.Advice;
import org.solrefen.mycpd.models.advice.CaseStudy;
import org.solrefen.mycpd.network.ApiClient;
import org.solrefen.mycpd.network.ApiException;
import org.solrefen.mycpd.network.ResultCallback;
import org.solrefen.mycpd.remoteimageview.RemoteImageView;
import org.solrefen.mycpd.utils.AppUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdviceCache extends ContentCache<Advice[]> {
    static AdviceCache instance;

    private List<RemoteImageView> imageViews = new ArrayList<>();

    /**
     * Synchronized so that concurrent first calls build only one instance. The instance keeps the
     * application context, not the caller's.
     */
    public static synchronized AdviceCache getInstance(Context context) {
        if(instance == null) {
            instance = new AdviceCache(context.getApplicationContext());
        }
        return instance;
    }

    private AdviceCache(Context context) {
        super(context, "stored_advice");
    }

    private ActivityTemplate parseActivityTemplate(JSONObject aat) {
        ActivityTemplate act = new ActivityTemplate();

        // Fields filled before a JSON error stay set. With no "domains" array the template still
        // has its title and type, and a non-string entry leaves that slot and all later domain
        // slots null.
        try {
            act.title = aat.getString("title");
            act.type = aat.getString("type");

            JSONArray doms = aat.getJSONArray("domains");
            act.domains = new String[doms.length()];
            for(int j = 0; j < act.domains.length; j++) {
                act.domains[j] = doms.getString(j);
            }
        } catch (JSONException e) {
            // Don't have an activity template
        }

        return act;
    }

    /**
     * An entry with a missing field is left out.
     */
    private CaseStudy[] parseCaseStudies(JSONArray jsonCaseStudies) {
        CaseStudy[] out = new CaseStudy[jsonCaseStudies.length()];

        for (int i = 0; i < jsonCaseStudies.length(); i++) {
            try {
                out[i] = new CaseStudy();

                JSONObject cs = (JSONObject)jsonCaseStudies.get(i);
                out[i].id = cs.getString("id");
                out[i].title = cs.getString("title");
                // optString gives an empty string rather than an error for a missing key.
                out[i].shareText = cs.optString("shareText");
                out[i].shareUrl = cs.optString("shareUrl");
                out[i].content = parseContentTexts(cs.getJSONArray("content"));

                // The template is optional; without it the field is left unassigned.
                JSONObject aat = cs.optJSONObject("activityTemplate");
                if(aat != null) {
                    out[i].activityTemplate = parseActivityTemplate(aat);
                }
            } catch(JSONException e) {
                // A case study with a missing field is left out.
                out[i] = null;
            }
        }

        return AppUtils.withoutNulls(out);
    }

    private void prefetchImages(Advice[] advice) {
        for (Advice item : advice) {
            String url = item.imageUrl;
            // Skips items without an image; a missing "imageUrl" arrives here as an empty string
            // from optString.
            if (url == null || url.isEmpty()) continue;

            // fetch() downloads into Picasso's cache without a target view, so later loads of the
            // same URL can be served from there.
            Picasso.with(getContext()).load(url).fetch();
        }
    }

    private String[] parseContentTexts(JSONArray jsonContent){
        String[] out = new String[0];
        try {
            // If an entry lacks "text", the loop stops there and later slots stay null. Three
            // entries with the second one missing give [first text, null, null].
            out = new String[jsonContent.length()];
            for (int i = 0; i < jsonContent.length(); i++) {
                out[i] = ((JSONObject)jsonContent.get(i)).getString("text");
            }
        } catch(JSONException e){
            // No content found
        }
        return out;
    }

    /**
     * Expects an object holding an "advice" array. Text that is not JSON, or has no such array,
     * gives an empty array. "content" and "caseStudies" are required, so an item missing either
     * is left out.
     */
    private Advice[] parseAdvices(String str){
        Advice[] out = new Advice[0];
        try {
            JSONObject json = new JSONObject(str);
            JSONArray jsonAdvices = json.getJSONArray("advice");

            out = new Advice[jsonAdvices.length()];
            for (int i = 0; i < out.length; i++) {
                try {
                    JSONObject jsonAdvice = (JSONObject)jsonAdvices.get(i);

                    out[i] = new Advice();
                    out[i].id = jsonAdvice.getString("id");
                    out[i].title = jsonAdvice.getString("title");
                    out[i].content = parseContentTexts(jsonAdvice.getJSONArray("content"));
                    out[i].shareText = jsonAdvice.optString("shareText");
                    out[i].shareUrl = jsonAdvice.optString("shareUrl");
                    out[i].caseStudies = parseCaseStudies(jsonAdvice.getJSONArray("caseStudies"));
                    out[i].imageUrl = jsonAdvice.optString("imageUrl");

                    JSONObject aat = jsonAdvice.optJSONObject("activityTemplate");
                    if(aat != null) {
                        out[i].activityTemplate = parseActivityTemplate(aat);
                    }
                } catch (JSONException e) {
                    // Nulling the slot drops a partly filled Advice instead of returning it.
                    out[i] = null;
                }
            }
        } catch (JSONException e){
            // No Advices found
        }
        return AppUtils.withoutNulls(out);
    }

    @Override
    protected void fetchContent(final FetchCallback callback) {
        ApiClient.getInstance(getContext()).fetchAdvice(new ResultCallback<String>() {
            @Override
            public void onSuccess(String data) {
                // The raw text is passed on unparsed; parsing happens through parseContent.
                callback.onFetched(data);
            }

            @Override
            public void onError(ApiException.ErrorType type) {
                // The error type is not passed on, so the callback only learns that the fetch
                // failed.
                callback.onFailed();
            }
        });
    }

    @Override
    protected void onContentLoaded(Advice[] value) {
        super.onContentLoaded(value);

        // Prefetch advice images
        prefetchImages(value);
    }

    @Override
    protected boolean hasStoredContent() {
        boolean stored = super.hasStoredContent();

        if(stored) {
            // Prefetch advice images
            prefetchImages(parseResponse(readStoredValue()));
        }

        return stored;
    }

    protected Advice[] parseResponse(String rawResponse) {
        // Null is turned into an empty array here so that it never reaches the JSONObject
        // constructor.
        if(rawResponse == null) {
            return new Advice[0];
        } else {
            return parseAdvices(rawResponse);
        }
    }

    @Override
    protected Advice[] parseContent(String rawResponse) {
        return parseResponse(rawResponse);
    }
}
