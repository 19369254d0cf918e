/*
 * Feeds an AdapterView with an array of Advice items, one row per item with a title and an
 * optional remote image. The owner pushes data with setAdvices and row size with setItemSize, and
 * both redraw the list. The lookup methods scan the same array, so the owner can resolve an advice
 * or case study id only once hasAdvices reports data.
 */
package org.solrefen.mycpd.advicecasestudies;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import org.solrefen.mycpd.R;
import org.solrefen.mycpd.models.advice.Advice;
import org.solrefen.mycpd.models.advice.CaseStudy;
import org.solrefen.mycpd.remoteimageview.RemoteImageView;
import org.solrefen.mycpd.utils.AppUtils;

public class AdviceListAdapter extends BaseAdapter
{
	private Context context;
	private Advice[] advices;
	private int selectedPosition;
	private int itemWidth;
	private int itemHeight;

	public AdviceListAdapter(Context c)
	{
		this.context = c;
		// Rows default to full width and 200dp tall until setItemSize replaces both.
		itemWidth = AbsListView.LayoutParams.MATCH_PARENT;
		itemHeight = AppUtils.dipToPx(c, 200.0F);
	}

	public void setAdvices(Advice[] advices)
	{
		this.advices = advices;
		this.notifyDataSetChanged();
	}

	public boolean hasAdvices()
	{
		return advices != null;
	}

	/**
	 * Linear scan that returns the first advice whose id equals adviceId, or null when there is no
	 * data or no match. A null adviceId never matches.
	 */
	public Advice findAdviceById(String adviceId)
	{
		if (advices == null) return null;

		for (Advice a : advices)
		{
			if (a.id.equals(adviceId))
			{
				return a;
			}
		}
		return null;
	}

	/**
	 * Checks every case study of every advice in order, so a case study id listed under two
	 * advices resolves to the earlier advice's id.
	 */
	public String findAdviceIdByCaseStudyId(String caseStudyId)
	{
		if (advices == null) return null;

		for (Advice a : advices)
		{
			for (CaseStudy c : a.caseStudies)
			{
				if (c.id.equals(caseStudyId))
				{
					return a.id;
				}
			}
		}
		return null;
	}

	class AdviceItemViewHolder
	{
		public View itemView;
		public TextView titleView;
		public RemoteImageView imageView;

		public void applyLayoutSize(int width, int height)
		{
			AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(width, height);
			itemView.setLayoutParams(layoutParams);
		}
	}

	@Override
	public int getCount()
	{
		return advices != null?advices.length:0;
	}

	@Override
	public Object getItem(int position)
	{
		return advices != null?advices[position]:null;
	}

	@Override
	public long getItemId(int position)
	{
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		AdviceItemViewHolder viewHolder;
		// Indexed directly because the list only asks for positions below getCount, which is 0
		// while advices is null.
		Advice advice = advices[position];

		// Only new rows are inflated and have their child views looked up. Recycled rows reuse the
		// holder stored in their tag.
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(R.layout.advice_list_item, parent, false);

			viewHolder = new AdviceItemViewHolder();
			viewHolder.itemView = convertView;
			viewHolder.titleView = (TextView)convertView.findViewById(R.id.title);
			viewHolder.imageView = (RemoteImageView)convertView.findViewById(R.id.image);
			convertView.setTag(viewHolder);
		} else
		{
			viewHolder = (AdviceItemViewHolder)convertView.getTag();
		}

		boolean isSelected = position == selectedPosition;

		// Applied on every bind, not only on inflation, so recycled rows pick up a size set later
		// by setItemSize.
		viewHolder.applyLayoutSize(itemWidth, itemHeight);
		viewHolder.titleView.setText(advice.title);

		if (advice.imageUrl != null && !advice.imageUrl.isEmpty()) {
			viewHolder.imageView.setImageUrl(advice.imageUrl);
		} else {
			// Clearing keeps a recycled row from showing the previous advice's image.
			viewHolder.imageView.setImageDrawable(null);
		}

		return convertView;
	}

	public void setSelectedPosition(int position)
	{
		this.selectedPosition = position;
		notifyDataSetChanged();
	}

	public void setItemSize(int itemWidth, int itemHeight)
	{
		this.itemWidth = itemWidth;
		this.itemHeight = itemHeight;
		notifyDataSetInvalidated();
	}
}
