/*
 * Hosts the advice detail fragment declared in its layout, feeds it the Advice from the intent,
 * and turns topic choices from that fragment into a CreateHotTopicDialog. A case study id in the
 * intent is opened only on first creation. onCreate sets pendingCaseStudy only when there is no
 * saved state. onStart consumes the flag once, after the fragment has its advice, because
 * openCaseStudyById searches that advice.
 */
package org.solrefen.mycpd.advicecasestudies;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import org.solrefen.mycpd.R;
import org.solrefen.mycpd.analytics.Analytics;
import org.solrefen.mycpd.dialogs.CreateHotTopicDialog;
import org.solrefen.mycpd.dialogs.TopicChoiceListener;
import org.solrefen.mycpd.models.ActivityTemplate;
import org.solrefen.mycpd.models.advice.Advice;

public class AdviceDetailActivity extends FragmentActivity implements TopicChoiceListener
{

    AdviceDetailFragment detailFragment;

    Advice advice;
    boolean pendingCaseStudy = false;

    @Override
    public void onTopicChosen (ActivityTemplate template, Analytics.NewActivityEvent.ActivitySource activitySource)
    {
        CreateHotTopicDialog.newInstance(template, activitySource).show(getSupportFragmentManager(), "createActivityFromTemplateDialog");
    }

    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advice_detail);

        if (savedInstanceState == null && getIntent().getStringExtra("case_study_to_show") != null)
        {
            pendingCaseStudy = true;
        }
    }

    @Override
    protected void onStart ()
    {
        super.onStart();

        detailFragment = (AdviceDetailFragment) getSupportFragmentManager().findFragmentById(R.id.advice_detail_activity_fragment);

        advice = getIntent().getParcelableExtra("advice_extra");

        // Runs on every start, so coming back to this screen sends the screen-view event again and
        // rebuilds the fragment's views.
        detailFragment.setAdvice(advice);

        if (pendingCaseStudy)
        {
            // Cleared before opening so that a later onStart, such as returning from the case
            // study, does not open it again.
            pendingCaseStudy = false;
            detailFragment.openCaseStudyById(this, getIntent().getStringExtra("case_study_to_show"));
        }
    }
}
