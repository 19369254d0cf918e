/*
 * Pages through the text blocks of one case study, with one CaseStudyItemFragment per string in
 * its content array. setCaseStudy swaps the case study and refreshes, and getItemPosition makes
 * the pager discard its existing pages so they are rebuilt from the new content.
 */
package org.solrefen.mycpd.advicecasestudies;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.solrefen.mycpd.R;
import org.solrefen.mycpd.models.advice.CaseStudy;

public class CaseStudyPagerAdapter extends FragmentStatePagerAdapter
{

	public static class CaseStudyItemFragment extends Fragment
	{
		public static CaseStudyItemFragment newInstance(String textContent)
		{
			CaseStudyItemFragment f = new CaseStudyItemFragment();

			Bundle args = new Bundle();
			// The text is passed in the arguments so a recreated page fragment can show it again.
			args.putString("content", textContent);

			f.setArguments(args);
			return f;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			View view = inflater.inflate(R.layout.case_study_item, container, false);
			TextView textView = (TextView)view.findViewById(R.id.text);
			textView.setText(getArguments().getString("content"));
			return view;
		}
	}

	CaseStudy caseStudy;

	public CaseStudyPagerAdapter(FragmentManager fm)
	{
		super(fm);
	}

	@Override
	public Fragment getItem(int position)
	{
		return CaseStudyItemFragment.newInstance(caseStudy.content[position]);
	}

	@Override
	public int getCount()
	{
		// There are zero pages until setCaseStudy is called, so getItem is not reached with a null
		// case study.
		return caseStudy != null?caseStudy.content.length:0;
	}

	public void setCaseStudy(CaseStudy caseStudy)
	{
		this.caseStudy = caseStudy;
		notifyDataSetChanged();
	}

	// Always report pages as changed so they are rebuilt for a new case study
	@Override
	public int getItemPosition(Object object)
	{
		// -2 is PagerAdapter.POSITION_NONE.
		return -2;
	}
}
