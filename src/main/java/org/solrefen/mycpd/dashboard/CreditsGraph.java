/*
 * Wraps a CreditsGraphBar inflated from the credits_graph layout and passes data and click
 * listeners straight through to it, so callers can treat the compound view as the bar itself.
 */
package org.solrefen.mycpd.dashboard;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import org.solrefen.mycpd.R;

public class CreditsGraph extends FrameLayout {
    CreditsGraphBar graphBar;

    public CreditsGraph(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CreditsGraph(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater.from(context).inflate(R.layout.credits_graph, this, true);
        graphBar = (CreditsGraphBar) findViewById(R.id.credits_bar);
    }

    public void setData(int maxCredits, float firstCredits, float secondCredits, float thirdCredits, float fourthCredits) {
        graphBar.setData(maxCredits, firstCredits, secondCredits, thirdCredits, fourthCredits);
    }

    /**
     * barIndex is 1-based: 1 to 4 select the four segments, and any other value makes the bar
     * throw a RuntimeException.
     */
    public void setOnBarClickListener(int barIndex, View.OnClickListener listener) {
        graphBar.setOnBarClickListener(barIndex, listener);
    }
}
