/*
 * Shows the case studies of one Advice one at a time. Next and previous buttons step between them,
 * and a ViewPager holds the current one's pages, whose position drives a dot indicator. The Advice
 * and starting index come from the intent extras AdviceDetailFragment sets, and the index is saved
 * across recreation. showCaseStudy is the only place caseStudyIndex changes. It updates the
 * buttons, heading, pager, indicator and menu together, so share and the add-activity dialog act
 * on the case study on screen.
 */
package org.solrefen.mycpd.advicecasestudies;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.solrefen.mycpd.R;
import org.solrefen.mycpd.analytics.Analytics;
import org.solrefen.mycpd.appraisal.CpdManager;
import org.solrefen.mycpd.dialogs.CreateHotTopicDialog;
import org.solrefen.mycpd.models.advice.Advice;
import org.solrefen.mycpd.models.advice.CaseStudy;

public class CaseStudyActivity extends FragmentActivity
{

    private TextView nextButton;
    private TextView prevButton;
    private ViewPagerIndicator indicator;

    private ViewPager viewPager;

    private Advice advice;
    private String title;
    private int caseStudyIndex;

    /**
     * Expects index within 0..caseStudies.length-1, which the next and previous helpers keep. With
     * a single case study, both buttons end up hidden.
     */
    private void showCaseStudy (int index)
    {
        caseStudyIndex = index;

        if (caseStudyIndex == 0)
        {
            prevButton.setVisibility(View.INVISIBLE);
        }
        else
        {
            prevButton.setVisibility(View.VISIBLE);
        }

        if (caseStudyIndex == advice.caseStudies.length - 1)
        {
            nextButton.setVisibility(View.INVISIBLE);
        }
        else
        {
            nextButton.setVisibility(View.VISIBLE);
        }

        TextView heading = (TextView) findViewById(R.id.heading);
        // Counts from one: index 2 shows "CASE STUDY 3".
        heading.setText("CASE STUDY " + (caseStudyIndex + 1));

        TextView titleView = (TextView) findViewById(R.id.title);
        titleView.setText(advice.caseStudies[caseStudyIndex].title);

        CaseStudyPagerAdapter adapter = (CaseStudyPagerAdapter) viewPager.getAdapter();
        // The adapter takes the new case study, and then the pager jumps to page 0 without
        // animation. The indicator is resized to the adapter's new count, so the dots match this
        // case study's pages.
        adapter.setCaseStudy(advice.caseStudies[caseStudyIndex]);
        viewPager.getAdapter().notifyDataSetChanged();
        viewPager.setCurrentItem(0, false);
        indicator.setSize(viewPager.getAdapter().getCount());
        indicator.setSelected(0);

        invalidateOptionsMenu();
    }

    /**
     * Bounds-checked, so a tap at the last case study changes nothing.
     */
    private void showNextCaseStudy ()
    {
        if (caseStudyIndex < advice.caseStudies.length - 1)
        {
            showCaseStudy(caseStudyIndex + 1);
        }
    }

    private void showPreviousCaseStudy ()
    {
        if (caseStudyIndex > 0)
        {
            showCaseStudy(caseStudyIndex - 1);
        }
    }

    private void setupActivityButton ()
    {
        final View addActivityButton = findViewById(R.id.add_activity_button);
        final View addActivityButtonPadding = findViewById(R.id.add_activity_button_padding);

        CpdManager cpd = CpdManager.getInstance(this);
        if (cpd.getLoginManager().isLoggedIn())
        {
            addActivityButton.setVisibility(View.VISIBLE);
            addActivityButtonPadding.setVisibility(View.INVISIBLE);
            addActivityButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick (View v)
                {
                    showCreateActivityDialog();
                }
            });
        }
        else
        {
            addActivityButton.setVisibility(View.GONE);
            addActivityButtonPadding.setVisibility(View.GONE);
        }
    }

    private void enableHomeUp ()
    {
        // The up press this enables is handled in onOptionsItemSelected as a back press.
        getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    public void showCreateActivityDialog ()
    {
        // Uses the template of the case study currently shown.
        CreateHotTopicDialog.newInstance(advice.caseStudies[caseStudyIndex].activityTemplate, Analytics.NewActivityEvent.ActivitySource.CaseStudy)
                .show(getSupportFragmentManager(), "createActivityFromTemplateDialog");
    }

    public void shareCaseStudy ()
    {
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

        CaseStudy cs = advice.caseStudies[caseStudyIndex];
        intent.putExtra(android.content.Intent.EXTRA_TEXT, cs.shareText + "\n\n" + cs.shareUrl);
        intent.putExtra(Intent.EXTRA_SUBJECT, cs.title);

        startActivity(Intent.createChooser(intent, "Share Case Study"));

        new Analytics.CaseStudyEvent(this, cs.id, advice.title, cs.title).send();
    }

    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_case_study);

        advice = getIntent().getParcelableExtra("case_study_extra");
        // Saved state takes priority over the intent, so a recreated activity returns to the case
        // study the user had reached. The intent default is 0.
        caseStudyIndex = savedInstanceState != null ?
                savedInstanceState.getInt("case_study_number") :
                getIntent().getIntExtra("case_study_number", 0);
        title = advice.title;
        if (title != null)
        {
            setTitle(title);
        }

        viewPager = (ViewPager) findViewById(R.id.view_pager);
        nextButton = (TextView) findViewById(R.id.next_case_study);
        prevButton = (TextView) findViewById(R.id.prev_case_study);

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageSelected (int position)
            {
                // Only page selection matters; it moves the indicator's selected dot.
                indicator.setSelected(position);
            }

            @Override
            public void onPageScrolled (int position, float positionOffset, int positionOffsetPixels)
            {

            }

            @Override
            public void onPageScrollStateChanged (int state)
            {

            }
        });

        nextButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick (View v)
            {
                showNextCaseStudy();
            }
        });
        prevButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick (View v)
            {
                showPreviousCaseStudy();
            }
        });

        // The indicator and the adapter must both be set before showCaseStudy, which uses them.
        indicator = (ViewPagerIndicator) findViewById(R.id.view_pager_indicator);
        viewPager.setAdapter(new CaseStudyPagerAdapter(getSupportFragmentManager()));


        setupActivityButton();
        enableHomeUp();
        showCaseStudy(caseStudyIndex);
    }

    @Override
    public boolean onCreateOptionsMenu (Menu menu)
    {
        getMenuInflater().inflate(R.menu.case_study_actions, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item)
    {
        int id = item.getItemId();

        switch (id)
        {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.action_share:
                shareCaseStudy();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu)
    {
        // Each time the menu is invalidated, this reads whichever case study showCaseStudy last
        // selected.
        CaseStudy cs = advice.caseStudies[caseStudyIndex];

        // Share is hidden only when both values are empty; one non-empty value is enough to show
        // it.
        if (cs.shareText.isEmpty() && cs.shareUrl.isEmpty())
            menu.findItem(R.id.action_share).setVisible(false);
         else
            menu.findItem(R.id.action_share).setVisible(true);

        return true;
    }

    @Override
    protected void onSaveInstanceState (Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Uses the same key onCreate reads back on recreation.
        outState.putInt("case_study_number", caseStudyIndex);
    }
}
