/*
 * Shows one section of the GMP framework in a WebView. The section is kept in the fragment's
 * arguments, onCreateView asks the shared HtmlCache to load it, and the listener either puts the
 * HTML into the WebView or shows an error toast. onResume sends a screen-view analytics event for
 * the section, and handleBackPressed lets the host step back through the WebView's history first.
 * Fragments should come from newInstance, so the arguments bundle exists before setSection is
 * called.
 */
package org.solrefen.mycpd.gmpframework;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Toast;

import org.solrefen.mycpd.R;
import org.solrefen.mycpd.analytics.Analytics;
import org.solrefen.mycpd.appraisal.CpdManager;
import org.solrefen.mycpd.data.HtmlCache;
import org.solrefen.mycpd.network.ApiException;

/**
 * Shows one section of the GMP framework from the shared HTML cache, as AboutFragment shows the
 * About section.
 */
public class GmpFrameworkFragment extends Fragment
{
    private WebView webView;

    public static GmpFrameworkFragment newInstance()
    {
        // An empty Bundle is set here so setSection can write into it; with the plain constructor
        // getArguments() is null and setSection would throw.
        GmpFrameworkFragment fragment = new GmpFrameworkFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    /**
     * Called before the fragment is added; the section is kept in the arguments.
     */
    public void setSection(HtmlCache.HtmlSection section)
    {
        // The section is stored in the arguments so it survives the fragment being recreated.
        getArguments().putSerializable("section", section);
    }

    private HtmlCache.HtmlSection getSection()
    {
        HtmlCache.HtmlSection section = (HtmlCache.HtmlSection) getArguments().getSerializable("section");
        // When no section is stored, OVERVIEW is used, which also matches onResume's default page.
        return section == null ? HtmlCache.HtmlSection.OVERVIEW : section;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_gmp_framework, container, false);
        webView = (WebView) view.findViewById(R.id.webview);
        // The cache answers through dataListener, possibly later on, so the listener checks
        // webView and the section again before using them.
        CpdManager.getInstance(getActivity()).getHtmlCache().load(getSection(), dataListener);
        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Analytics.Page page;
        // Each named section has its own page; OVERVIEW and any other section go to Gmp_Overview.
        switch (getSection())
        {
            case KNOWLEDGE: page = Analytics.Page.Gmp_Knowledge; break;
            case SAFETY: page = Analytics.Page.Gmp_Safety; break;
            case COMMUNICATION: page = Analytics.Page.Gmp_Communication; break;
            case TRUST: page = Analytics.Page.Gmp_Trust; break;
            default: page = Analytics.Page.Gmp_Overview;
        }
        new Analytics.ScreenViewEvent(getActivity(), page).send();
    }

    /**
     * Goes back within the page history when there is one.
     *
     * @return true when Back was used here
     */
    public boolean handleBackPressed()
    {
        if (webView != null && webView.canGoBack())
        {
            webView.goBack();
            return true;
        }
        return false;
    }

    private HtmlCache.HtmlCacheListener dataListener = new HtmlCache.HtmlCacheListener()
    {
        @Override
        public void onHtmlLoaded(String htmlData, HtmlCache.HtmlSection htmlSection)
        {
            // webView is null until onCreateView runs, and a result for a different section is
            // ignored.
            if (webView != null && htmlSection == getSection())
            {
                webView.loadDataWithBaseURL("", htmlData, "text/html", "UTF-8", "");
            }
        }

        @Override
        public void onHtmlError(ApiException.ErrorType error, HtmlCache.HtmlSection htmlSection)
        {
            // getActivity() is null once the fragment is detached, so no toast is shown then; the
            // toast shows the error type's enum name.
            if (htmlSection == getSection() && getActivity() != null)
            {
                Toast.makeText(getActivity(), error.name(), Toast.LENGTH_LONG).show();
            }
        }
    };
}
