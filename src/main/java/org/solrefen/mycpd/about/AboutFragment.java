/*
 * Shows an about screen: a version line read from the package manager, plus HTML for the ABOUT
 * section rendered in a WebView. The HTML comes through the HtmlCache of the shared CpdManager.
 * onCreateView sets up the views first and only then registers the cache listener, so webView is
 * assigned when data arrives. Links tapped inside the page go to an external ACTION_VIEW intent
 * instead of loading in the WebView, and each resume sends a screen-view analytics event.
 */
package org.solrefen.mycpd.about;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import org.solrefen.mycpd.R;
import org.solrefen.mycpd.analytics.Analytics;
import org.solrefen.mycpd.appraisal.CpdManager;
import org.solrefen.mycpd.data.HtmlCache;
import org.solrefen.mycpd.network.ApiException;

public class AboutFragment extends Fragment
{

    private WebView webView;

    /**
     * The bundle is empty because the fragment takes no parameters, but setting it means
     * getArguments returns a non-null bundle.
     */
    public static AboutFragment newInstance ()
    {
        AboutFragment aboutFragment = new AboutFragment();

        Bundle args = new Bundle();
        aboutFragment.setArguments(args);

        return aboutFragment;
    }

    /**
     * Fills the R.string.version format with the package's versionName, so versionName "2.1" gives
     * that format with "2.1" in it. If the package lookup fails, the literal "undefined" is used
     * instead. Every branch calls getActivity(), so the fragment must be attached.
     */
    private String getVersionText ()
    {
        PackageInfo pInfo = null;
        try
        {
            pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            //pInfo is already null
        }

        if (pInfo != null)
        {
            return getActivity().getString(R.string.version, pInfo.versionName);
        }
        else
        {
            return getActivity().getString(R.string.version, "undefined");
        }
    }

    /**
     * The result comes back through dataListener, as either onHtmlLoaded or onHtmlError for the
     * ABOUT section.
     */
    private void registerAboutListener ()
    {
        CpdManager cpd = CpdManager.getInstance(getActivity());
        cpd.getHtmlCache().load(HtmlCache.HtmlSection.ABOUT, dataListener);
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_about, container, false);
        TextView versionText = (TextView) view.findViewById(R.id.version);
        webView = (WebView) view.findViewById(R.id.webview);
        // Set before any page loads so that every link tap goes through webViewClient.
        webView.setWebViewClient(webViewClient);
        versionText.setText(getVersionText());
        // Called after webView is assigned, because onHtmlLoaded drops the data while webView is
        // null.
        registerAboutListener();
        return view;
    }

    @Override
    public void onResume ()
    {
        super.onResume();
        new Analytics.ScreenViewEvent(getActivity(), Analytics.Page.About).send();
    }

    /**
     * Filters on the section, so callbacks for any other section passed to this listener are
     * ignored.
     */
    private HtmlCache.HtmlCacheListener dataListener = new HtmlCache.HtmlCacheListener()
    {
        @Override
        public void onHtmlLoaded (String htmlData, HtmlCache.HtmlSection htmlSection)
        {
            if (webView != null && htmlSection == HtmlCache.HtmlSection.ABOUT)
            {
                // Empty base and history URLs; the HTML string is rendered directly as UTF-8
                // text/html.
                webView.loadDataWithBaseURL("", htmlData, "text/html", "UTF-8", "");
            }
        }

        @Override
        public void onHtmlError (ApiException.ErrorType error, HtmlCache.HtmlSection htmlSection)
        {
            // A screen already left shows nothing.
            if (htmlSection == HtmlCache.HtmlSection.ABOUT && getActivity() != null)
            {
                // The toast shows the enum constant's name as the message.
                Toast.makeText(getActivity(), error.name(), Toast.LENGTH_LONG).show();
            }
        }
    };

    private WebViewClient webViewClient = new WebViewClient()
    {
        @Override
        public boolean shouldOverrideUrlLoading (WebView view, String url)
        {
            // Every link, whatever its scheme, is handed to the app that handles ACTION_VIEW for
            // the parsed URI.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(browserIntent);
            // Returning true cancels the WebView's own navigation, so the about page stays loaded.
            return true;
        }
    };
}
