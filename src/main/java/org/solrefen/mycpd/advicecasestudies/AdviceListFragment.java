/*
 * Shows the advice list and opens the chosen advice either in a detail pane inside this fragment
 * or, when the layout has no detail container, in AdviceDetailActivity. Advice data comes from
 * AdviceCache: onStart reads the current content and listens for updates until onStop, and
 * onContentReady refills the adapter. Requests to open an advice or case study by id that arrive
 * before data exists are held in pendingAdviceId or pendingCaseStudyId and replayed from onStart
 * or onContentReady. Row height is computed once from the list's measured size, and the selected
 * position survives recreation through the saved state.
 */
package org.solrefen.mycpd.advicecasestudies;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.GridView;

import org.solrefen.mycpd.R;
import org.solrefen.mycpd.analytics.Analytics;
import org.solrefen.mycpd.data.AdviceCache;
import org.solrefen.mycpd.data.ContentCache;
import org.solrefen.mycpd.models.advice.Advice;
import org.solrefen.mycpd.utils.AppUtils;

public class AdviceListFragment extends Fragment implements ContentCache.CacheListener<Advice[]>
{
	/**
	 * Null in single-pane layouts. Every open path checks it to choose between the pane and a new
	 * activity.
	 */
	ViewGroup detailContainer;
	AdviceDetailFragment detailFragment;
	AdapterView listView;
	AdviceListAdapter adapter;
	private int selectedItem;
	private String pendingAdviceId;
	private String pendingCaseStudyId;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_advice, container, false);
		listView = (AdapterView) view.findViewById(R.id.advice_list);
		detailContainer = (ViewGroup) view.findViewById(R.id.advice_detail);

		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
    	super.onCreate(savedInstanceState);
		// Defaults to the first item on a fresh start.
		selectedItem = savedInstanceState != null?savedInstanceState.getInt("selected_item"):0;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		adapter = new AdviceListAdapter(getActivity());
		listView.setAdapter(adapter);

		ViewTreeObserver vto = listView.getViewTreeObserver();
		if (vto.isAlive())
		{
			// Runs once after the first layout, when the list's width and height are known, then
			// removes itself.
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
			{
				@Override
				public void onGlobalLayout()
				{
					listView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					int width = listView.getWidth();
					int height = listView.getHeight();

					// Item height: at least a fraction of the list height, capped in list mode
					int rowsPerScreen = 2;
					int cellHeight;
					int maxHeight;
					if (listView instanceof GridView) {
                        // Grid: half a column's width, raised to the list height divided by
                        // rowsPerScreen. Example: width 1000 with 2 columns gives 250, and list
                        // height 800 gives 400, so 400 wins.
                        cellHeight = width / ((GridView) listView).getNumColumns() / 2;
						maxHeight = Integer.MAX_VALUE;
                    } else {
						rowsPerScreen = 4;
                        // List: 16:9 of the width. Because maxHeight equals this value, the max
                        // and min below leave it unchanged, so width 720 gives 405 whatever the
                        // list height.
                        cellHeight = width * 9 / 16;
                        maxHeight = cellHeight;
					}

					cellHeight = Math.max(cellHeight, height / rowsPerScreen);
					cellHeight = Math.min(cellHeight, maxHeight);

					int dividerHeight = AppUtils.dipToPx(getActivity(), 1.0F);

					// Width -1 is MATCH_PARENT. The 1dp divider is subtracted so that a row plus
					// its divider fills the computed cell.
					adapter.setItemSize(-1, cellHeight - dividerHeight);
				}
			});
		}

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Advice advice = (Advice)listView.getAdapter().getItem(position);
				// Recorded so onSaveInstanceState keeps the choice and onStart reselects it in the
				// detail pane.
				selectedItem = position;
				((AdviceListAdapter)listView.getAdapter()).setSelectedPosition(position);
				showAdvice(advice);
			}
		});

		if (detailContainer != null)
		{
			FragmentManager manager = getChildFragmentManager();
			// Reuses a detail fragment that the child manager restored after recreation instead of
			// adding a second one under the same tag.
			AdviceDetailFragment detailFragment = (AdviceDetailFragment) manager.findFragmentByTag("advice_detail_fragment");
			if (detailFragment == null)
			{
				detailFragment = AdviceDetailFragment.newInstance();
			}
			FragmentTransaction transaction = manager.beginTransaction();
			transaction.replace(R.id.advice_detail, detailFragment, "advice_detail_fragment");
			transaction.commit();
			// Stored in the field because the lookup above used a local variable of the same name.
			this.detailFragment = detailFragment;
		}

	}


	@Override
	public void onLoadStarted(ContentCache<Advice[]> cache)
	{
	}

	@Override
	public void onContentReady(ContentCache<Advice[]> cache, Advice[] advices)
	{
		adapter.setAdvices(advices);

		// A pending advice id is replayed before a pending case study id, and only one of them is
		// handled per delivery.
		if (pendingAdviceId != null)
		{
			showAdviceById(pendingAdviceId);
		} else if (pendingCaseStudyId != null)
		{
			showCaseStudyById(pendingCaseStudyId);
		}
	}

	@Override
	public void onLoadFailed(ContentCache<Advice[]> cache)
	{
	}


	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putInt("selected_item", selectedItem);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		new Analytics.ScreenViewEvent(getActivity(), Analytics.Page.Advice).send();
		// Registers as a cache listener here and removes it in onStop. The two calls must stay paired
		// so the cache does not call back into a detached fragment.
		AdviceCache.getInstance(getActivity()).addListener(this);
		Advice[] advices = AdviceCache.getInstance(getActivity()).getContent(true);
		adapter.setAdvices(advices);

		// Pending requests take priority over restoring the saved selection. The automatic
		// selection happens only in two-pane mode and only if the cache already returned items.
		if (pendingAdviceId != null)
		{
			showAdviceById(pendingAdviceId);
		} else if (pendingCaseStudyId != null)
		{
			showCaseStudyById(pendingCaseStudyId);
		} else
			if (detailContainer != null && listView.getAdapter().getCount() > 0)
		{
			Advice advice = (Advice)listView.getAdapter().getItem(selectedItem);
			((AdviceListAdapter)listView.getAdapter()).setSelectedPosition(selectedItem);
			showAdvice(advice);
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();
		AdviceCache.getInstance(getActivity()).removeListener(this);
	}

	/**
	 * With data loaded, clears the pending id and either shows a not-found dialog or opens the
	 * advice. Without data, it stores the id, and onContentReady or onStart later passes it back
	 * here through showAdviceById.
	 */
	public void selectAdviceById(FragmentActivity activity, String adviceId)
	{
		AdviceListAdapter adapter = (AdviceListAdapter)listView.getAdapter();
		if (adapter.hasAdvices())
		{
			this.pendingAdviceId = null;

			Advice advice = adapter.findAdviceById(adviceId);
			if (advice == null)
			{
				new AlertDialog.Builder(getActivity())
					.setMessage("Advice not found")
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
						}
					})
					.create()
					.show();
			} else
			{
				showAdviceInHost(activity, advice, null);
			}
		} else
		{
			// No data yet: held until onLoadFailed or h retries. A later call overwrites it.
			this.pendingAdviceId = adviceId;
		}

	}

	public void selectCaseStudyById(FragmentActivity activity, String caseStudyId)
	{
		AdviceListAdapter adapter = (AdviceListAdapter)listView.getAdapter();
		if (adapter.hasAdvices())
		{
			this.pendingCaseStudyId = null;
			// Two lookups: the case study id gives its advice id, and that id gives the Advice.
			// The case study id is then passed on so the detail view opens it.
			String adviceId = adapter.findAdviceIdByCaseStudyId(caseStudyId);
			if (adviceId == null)
			{
				new AlertDialog.Builder(getActivity())
					.setMessage("Case study not found")
					.setPositiveButton("OK", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
						}
					})
					.create()
					.show();
			} else
			{
				Advice advice = ((AdviceListAdapter) listView.getAdapter()).findAdviceById(adviceId);
				showAdviceInHost(activity, advice, caseStudyId);
			}
		} else
		{
			// Held like pendingAdviceId and replayed from onContentReady or onStart through
			// showCaseStudyById.
			this.pendingCaseStudyId = caseStudyId;
		}
	}


	private void showAdviceById(String adviceId)
	{
		selectAdviceById(getActivity(),adviceId);
	}

	private void showCaseStudyById(String caseStudyId)
	{
		selectCaseStudyById(getActivity(),caseStudyId);
	}

	private void showAdvice(Advice advice)
	{
		showAdviceWithCaseStudy(advice, null);
	}

	private void showAdviceWithCaseStudy(Advice advice, String caseStudyId)
	{
		showAdviceInHost(getActivity(), advice, caseStudyId);
	}

	private void showAdviceInHost(FragmentActivity activity, Advice advice, String caseStudyId)
	{
		// Single pane: the advice travels as an intent extra, with the case study id added when
		// one was requested.
		if (detailContainer == null) {
            Intent intent = new Intent(activity, AdviceDetailActivity.class);
            intent.putExtra("advice_extra", advice);
            if (caseStudyId != null) {
                intent.putExtra("case_study_to_show", caseStudyId);
            }
            startActivity(intent);
        } else {
            // Two pane: updates the embedded detail fragment in place.
            detailFragment.setAdvice(advice);
            if (caseStudyId != null)
            {
                detailFragment.openCaseStudyById(activity, caseStudyId);
            }
        }
	}

	public static AdviceListFragment newInstance()
	{
		AdviceListFragment fragment = new AdviceListFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}


}
