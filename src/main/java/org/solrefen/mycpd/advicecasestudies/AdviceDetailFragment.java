/*
 * Renders one Advice: title, optional header image, numbered content paragraphs and a tappable
 * list of case studies. It also offers a share menu action and, for logged-in users, an
 * add-activity button. The host calls setAdvice, which stores the advice, logs a screen view and
 * calls updateView. updateView does nothing until both advice and an activity are present; it then
 * rebuilds every section and invalidates the options menu so onPrepareOptionsMenu re-evaluates
 * sharing. Tapping a case study goes to openCaseStudy.
 */
package org.solrefen.mycpd.advicecasestudies;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.solrefen.mycpd.R;
import org.solrefen.mycpd.analytics.Analytics;
import org.solrefen.mycpd.appraisal.CpdManager;
import org.solrefen.mycpd.dialogs.TopicChoiceListener;
import org.solrefen.mycpd.models.advice.Advice;
import org.solrefen.mycpd.remoteimageview.RemoteImageView;

public class AdviceDetailFragment extends Fragment
{
    private TextView titleView;
    private ImageView addActivityButton;
    private RemoteImageView headerImage;
    private View addActivityButtonPadding;
    private ViewGroup caseStudiesContainer;
    private ViewGroup contentContainer;
    private View caseStudiesTitle;

    private Advice advice;

    /**
     * When visible, the padding view is INVISIBLE so it still takes up space. When hidden, both
     * views are GONE so neither takes layout space.
     */
    private void setAddActivityButtonVisible (boolean visible)
    {
        if (visible)
        {
            addActivityButton.setVisibility(View.VISIBLE);
            addActivityButtonPadding.setVisibility(View.INVISIBLE);
        }
        else
        {
            addActivityButton.setVisibility(View.GONE);
            addActivityButtonPadding.setVisibility(View.GONE);
        }
    }

    private void populateCaseStudies ()
    {
        // Cleared first so that repeated updateView calls do not add duplicate rows.
        caseStudiesContainer.removeAllViews();

        // caseStudies is read here without a null check. An empty array keeps the title's space
        // but hides it.
        if (advice.caseStudies.length == 0)
        {
            caseStudiesTitle.setVisibility(View.INVISIBLE);
        }
        else
        {
            caseStudiesTitle.setVisibility(View.VISIBLE);
        }

        for (int index = 0 ; index < advice.caseStudies.length; index++)
        {
            // A final copy is captured by the click listener, so each row opens its own index
            // rather than the loop's last value.
            final int i = index;
            View caseStudyView = LayoutInflater.from(getActivity()).inflate(R.layout.advice_case_study_item, caseStudiesContainer, false);
            TextView textView = (TextView) caseStudyView.findViewById(R.id.text);
            textView.setText(advice.caseStudies[i].title);
            caseStudyView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick (View v)
                {
                    openCaseStudy(getActivity(), i);
                }
            });
            caseStudiesContainer.addView(caseStudyView);
        }
    }

    public static AdviceDetailFragment newInstance ()
    {
        AdviceDetailFragment fragment = new AdviceDetailFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    private void populateContent ()
    {
        contentContainer.removeAllViews();
        // A null content array leaves the container empty.
        if (advice.content != null)
        {
            for (int index = 0; index < advice.content.length; index++)
            {
                View contentItem = LayoutInflater.from(getActivity()).inflate(R.layout.advice_content_item, contentContainer, false);
                // Numbering starts at 1 and only the number is styled. Index 2 with text "x" gives
                // "3. x" with spans over 0..1, which is just "3". Index 9 gives prefix "10", so
                // the spans cover two characters.
                String prefix = "" + (index + 1);
                SpannableStringBuilder sp = new SpannableStringBuilder(prefix + ". " + advice.content[index]);
                sp.setSpan(new ForegroundColorSpan(getActivity().getResources().getColor(R.color.dark_blue_text)), 0, prefix.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                sp.setSpan(new StyleSpan(Typeface.BOLD), 0, prefix.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                ((TextView) contentItem.findViewById(R.id.text)).setText(sp);
                contentContainer.addView(contentItem);
            }
        }
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.advice_detail, container, false);

        titleView = (TextView) view.findViewById(R.id.title);
        addActivityButton = (ImageView) view.findViewById(R.id.add_activity_button);
        addActivityButtonPadding = view.findViewById(R.id.add_activity_button_padding);
        headerImage = (RemoteImageView) view.findViewById(R.id.header_image);
        contentContainer = (ViewGroup) view.findViewById(R.id.content);
        caseStudiesContainer = (ViewGroup) view.findViewById(R.id.case_studies);
        caseStudiesTitle = view.findViewById(R.id.case_studies_title);
        CpdManager cpd = CpdManager.getInstance(getActivity());
        // Visibility follows the login state each time the view is created; it is not updated
        // later.
        setAddActivityButtonVisible(cpd.getLoginManager().isLoggedIn());

        return view;
    }

    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu and onPrepareOptionsMenu are not called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    public void openCaseStudy (FragmentActivity activity, int index)
    {
        // The flag is a resource, so the choice follows the device configuration: a dialog on
        // tablets, a separate activity otherwise.
        boolean isTablet = activity.getResources().getBoolean(R.bool.is_tablet);

        if (isTablet)
        {
            CaseStudyDialogFragment.newInstance(advice, index).show(activity.getSupportFragmentManager(), "caseStudyDialog");
        }
        else
        {
            Intent intent = new Intent(activity, CaseStudyActivity.class);
            // CaseStudyActivity.onCreate reads these extras under the same two keys.
            intent.putExtra("case_study_extra", advice);
            intent.putExtra("case_study_number", index);
            startActivity(intent);
        }
    }

    /**
     * Linear search by id that opens only the first match. An unknown id opens nothing.
     */
    public void openCaseStudyById (FragmentActivity activity, String id)
    {
        for (int index = 0 ; index < advice.caseStudies.length ; index++)
        {
            if (advice.caseStudies[index].id.equals(id))
            {
                openCaseStudy(activity, index);
                break;
            }
        }
    }

    @Override
    public void onPrepareOptionsMenu (Menu menu)
    {
        // Share shows only when advice is set and both shareText and shareUrl are non-empty. Both
        // are dereferenced, so they must be non-null.
        boolean showShare = (
                advice != null &&
                        !advice.shareText.isEmpty() &&
                        !advice.shareUrl.isEmpty());
        menu.findItem(R.id.action_share).setVisible(
                showShare
        );
    }

    @Override
    public void onCreateOptionsMenu (Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.advice_detail_actions, menu);
    }

    @Override
    public void onViewCreated (View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        addActivityButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick (View v)
            {
                // Casts the host activity, so any host of this fragment must implement
                // TopicChoiceListener.
                TopicChoiceListener listener = (TopicChoiceListener) getActivity();

                listener.onTopicChosen(advice.activityTemplate, Analytics.NewActivityEvent.ActivitySource.Advice);
            }
        });
    }

    public void setAdvice (Advice advice)
    {
        this.advice = advice;
        // The event is sent before updateView, with a page path of the Advice page plus this
        // advice's title.
        new Analytics.ScreenViewEvent(getActivity(), new Analytics.PagePath(Analytics.Page.Advice, this.advice.title), "detail").send();
        updateView();
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item)
    {
        int id = item.getItemId();
        if (id == R.id.action_share)
        {
            shareAdvice();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void updateView ()
    {
        // Calls made before the fragment is attached, or before advice is set, draw nothing. A
        // later setAdvice or call redraws.
        if (this.advice != null && getActivity() != null)
        {
            titleView.setText(advice.title);

            if (advice.imageUrl == null || advice.imageUrl.isEmpty())
            {
                headerImage.setVisibility(View.GONE);
            }
            else
            {
                headerImage.setImageUrl(advice.imageUrl);
                headerImage.setVisibility(View.VISIBLE);
            }

            getActivity().setTitle(advice.title);
            populateCaseStudies();
            populateContent();

            // Makes onPrepareOptionsMenu run again so the share item matches the new advice.
            getActivity().invalidateOptionsMenu();
        }
    }

    public void shareAdvice ()
    {
        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        // The body is the share text, a blank line, then the URL.
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, advice.shareText + "\n\n" + advice.shareUrl);
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, advice.title);
        startActivity(Intent.createChooser(sharingIntent, "Share Advice"));

        // Sent once the chooser is started, whether or not a target is picked.
        new Analytics.AdviceEvent(getActivity(), advice.id, advice.title).send();
    }
}
