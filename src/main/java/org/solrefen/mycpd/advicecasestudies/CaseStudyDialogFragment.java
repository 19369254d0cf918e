/*
 * Shows an advice's case studies in a title-less dialog, one case study at a time, with its
 * content paged through a CaseStudyPagerAdapter and a page indicator. onCreate reads the advice
 * from the arguments and the case study index from saved state or the arguments. onCreateView
 * finds the views and sets the pager adapter, then calls showCaseStudy, which needs the adapter
 * and indicator already in place. Each move of the index resets the pager, indicator, buttons and
 * share visibility and sends a screen-view event. The current case study also feeds sharing and
 * the creation of an activity from its template.
 */
package org.solrefen.mycpd.advicecasestudies;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import org.solrefen.mycpd.R;
import org.solrefen.mycpd.analytics.Analytics;
import org.solrefen.mycpd.appraisal.CpdManager;
import org.solrefen.mycpd.dialogs.CreateHotTopicDialog;
import org.solrefen.mycpd.models.advice.Advice;
import org.solrefen.mycpd.models.advice.CaseStudy;

public class CaseStudyDialogFragment extends DialogFragment
{
	private ViewPager pager;
	private TextView nextButton;
	private TextView previousButton;
	private ViewPagerIndicator indicator;
	private ImageView addActivityButton;
	private ImageView shareButton;
	private TextView closeButton;
	private TextView headingView;
	private TextView titleView;
	Advice advice;
	int currentIndex = 0;

	public static CaseStudyDialogFragment newInstance(Advice advice, int currentIndex)
	{
		CaseStudyDialogFragment f = new CaseStudyDialogFragment();
		Bundle args = new Bundle();
		args.putParcelable("template", advice);
		args.putInt("case_study_number", currentIndex);

		f.setArguments(args);
		return f;
	}

	private void showNextCaseStudy()
	{
		// Does nothing on the last case study, just as showPreviousCaseStudy stops at index 0.
		if (currentIndex < (advice.caseStudies.length-1))
		{
			showCaseStudy(currentIndex + 1);
		}
	}

	private void showPreviousCaseStudy()
	{
		if (currentIndex > 0)
		{
			showCaseStudy(currentIndex-1);
		}
	}

	private void setupAddActivityButton()
	{
		// Logged-out users get an invisible button that keeps its layout space and has no click
		// listener.
		if (CpdManager.getInstance(getActivity()).getLoginManager().isLoggedIn())
		{
			addActivityButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					openCreateActivityDialog();
				}
			});
		} else
		{
			addActivityButton.setVisibility(View.INVISIBLE);
		}
	}

	private void showCaseStudy(int caseStudyIndex)
	{
		currentIndex = caseStudyIndex;

		// With a single case study, index 0 is also the last, so both navigation buttons are
		// hidden.
		if (currentIndex == 0) {
			previousButton.setVisibility(View.INVISIBLE);
		} else {
			previousButton.setVisibility(View.VISIBLE);
		}

		if (currentIndex == advice.caseStudies.length - 1) {
			nextButton.setVisibility(View.INVISIBLE);
		} else {
			nextButton.setVisibility(View.VISIBLE);
		}


		new Analytics.ScreenViewEvent(
				getActivity(),
				new Analytics.PagePath(Analytics.Page.Advice,
					advice.title,
					advice.caseStudies[currentIndex].title),
					"detail",
					"case_study")
				.send();

		// The heading is one-based, so index 2 shows CASE STUDY 3.
		headingView.setText("CASE STUDY " + (currentIndex + 1));
		titleView.setText(advice.caseStudies[currentIndex].title);
		((CaseStudyPagerAdapter) pager.getAdapter()).setCaseStudy(advice.caseStudies[currentIndex]);
		pager.getAdapter().notifyDataSetChanged();
		pager.setCurrentItem(0,false);

		indicator.setSize(pager.getAdapter().getCount());
		indicator.setSelected(0);

		// Share is hidden only when both the share text and the URL are empty.
		if (advice.caseStudies[currentIndex].shareText.isEmpty() && advice.caseStudies[currentIndex].shareUrl.isEmpty()) {
			shareButton.setVisibility(View.INVISIBLE);
		} else {
			shareButton.setVisibility(View.VISIBLE);
		}
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.case_study_dialog, container, false);

		pager = (ViewPager)view.findViewById(R.id.view_pager);
		nextButton = (TextView)view.findViewById(R.id.next_case_study);
		previousButton = (TextView)view.findViewById(R.id.prev_case_study);
		headingView = (TextView)view.findViewById(R.id.heading);
		titleView = (TextView)view.findViewById(R.id.title);
		addActivityButton = (ImageView)view.findViewById(R.id.add_activity_button);
		shareButton = (ImageView)view.findViewById(R.id.share_button);
		closeButton = (TextView)view.findViewById(R.id.close_button);

		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageSelected(int position)
			{
				indicator.setSelected(position);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{
			}

			@Override
			public void onPageScrollStateChanged(int state)
			{

			}
		});

		nextButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showNextCaseStudy();
			}
		});

		previousButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showPreviousCaseStudy();
			}
		});

		closeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dismiss();
			}
		});

		shareButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				shareCaseStudy();
			}
		});

		// Must be found before showCaseStudy below, which sizes the indicator.
		indicator = (ViewPagerIndicator)view.findViewById(R.id.view_pager_indicator);

		pager.setAdapter(new CaseStudyPagerAdapter(getChildFragmentManager()));
		setupAddActivityButton();
		showCaseStudy(currentIndex);
		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		advice = (Advice) getArguments().getParcelable("template");

		// Saved state uses the same key as the arguments, so after recreation the index shown
		// before wins over the one passed to newInstance.
		Bundle restoredTo = (savedInstanceState == null)?getArguments():savedInstanceState;
		currentIndex = restoredTo.getInt("case_study_number");
	}

	public void openCreateActivityDialog()
	{
		// Passes the template of the case study currently shown and uses the activity's fragment
		// manager.
		CreateHotTopicDialog.newInstance(advice.caseStudies[currentIndex].activityTemplate, Analytics.NewActivityEvent.ActivitySource.CaseStudy).show(getActivity().getSupportFragmentManager(), "createActivityFromTemplateDialog");
	}

	public void shareCaseStudy()
	{
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		CaseStudy caseStudy = advice.caseStudies[currentIndex];
		// Text and URL are joined by a blank line, and the separator is kept even when one part is
		// empty.
		shareIntent.putExtra(Intent.EXTRA_TEXT, caseStudy.shareText + "\n\n" + caseStudy.shareUrl);
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, caseStudy.title);
		startActivity(Intent.createChooser(shareIntent, "Share Case Study"));
		new Analytics.CaseStudyEvent(getActivity(), caseStudy.id, advice.title, caseStudy.title).send();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Dialog d = super.onCreateDialog(savedInstanceState);
		// The no-title feature is requested before DialogFragment installs the content view, which
		// requestFeature requires.
		d.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		return d;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putInt("case_study_number", currentIndex);
	}
}
