package org.solrefen.mycpd.advicecasestudies;

import android.os.Bundle;
import android.support.v4.app.g;
import android.support.v4.app.l;
import android.support.v4.app.q;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.solrefen.mycpd.R;
import org.solrefen.mycpd.models.advice.CaseStudy;

/**
 * One page per content entry of the current case study. The pages are rebuilt whenever the case
 * study changes.
 */
public class CaseStudyPagerAdapter extends q
{

	public static class CaseStudyItemFragment extends g
	{
		/**
		 * Text is kept in the arguments bundle and read back when the view is built, so it
		 * survives fragment recreation.
		 */
		public static CaseStudyItemFragment newInstance(String textContent)
		{
			CaseStudyItemFragment f = new CaseStudyItemFragment();

			Bundle args = new Bundle();
			args.putString("content", textContent);

			f.g(args);
			return f;
		}

		@Override
		public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			View view = inflater.inflate(R.layout.case_study_item, container, false);
			TextView textView = (TextView)view.findViewById(R.id.text);
			textView.setText(l().getString("content"));
			return view;
		}
	}

	CaseStudy caseStudy;

	public CaseStudyPagerAdapter(l fm)
	{
		super(fm);
	}

	@Override
	public g a(int position)
	{
		// A new fragment is created per request. caseStudy must already be set; the count returns
		// 0 until it is.
		return CaseStudyItemFragment.newInstance(caseStudy.content[position]);
	}

	@Override
	public int b()
	{
		// Zero pages until setCaseStudy has been called.
		return caseStudy != null?caseStudy.content.length:0;
	}

	public void setCaseStudy(CaseStudy caseStudy)
	{
		this.caseStudy = caseStudy;
		c();
	}

	// Always report pages as changed so they are rebuilt for a new case study
	@Override
	public int a(Object object)
	{
		return -2;
	}
}
