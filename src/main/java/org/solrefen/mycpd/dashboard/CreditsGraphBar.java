/*
 * Draws one horizontal bar split into four coloured segments laid end to end, each as wide as its
 * credit count relative to maxValue, over a background fill and under a border. onDraw records
 * each segment's right edge in boundaries. The touch listener uses those edges to find the segment
 * where a tap ends and calls that segment's listener. Because boundaries is only filled during
 * drawing, taps before the first draw find every edge at 0 and hit no segment.
 */
package org.solrefen.mycpd.dashboard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import org.solrefen.mycpd.R;

public class CreditsGraphBar extends View {

    Paint backgroundPaint;
    Paint bar1Paint;
    Paint bar2Paint;
    Paint bar3Paint;
    Paint bar4Paint;
    Paint borderPaint;

    int maxValue = 100;
    float firstWidth = 5;
    float secondWidth = 15;
    float thirdWidth = 25;
    float fourthWidth = 10;

    /**
     * Cumulative right x-edges of the four segments in pixels, rewritten on every draw.
     */
    float boundaries[];
    OnClickListener[] clickListeners;

    /**
     * Set by ACTION_DOWN and cleared by ACTION_UP or ACTION_CANCEL, so a click fires only for an
     * up that follows a down in the same gesture; moves are ignored, so the segment is chosen by
     * where the finger lifts.
     */
    boolean pressed;

    public CreditsGraphBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CreditsGraphBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        backgroundPaint = new Paint();
        backgroundPaint.setColor(context.getResources().getColor(R.color.credit_chart_bar_bg));
        backgroundPaint.setStyle(Paint.Style.FILL);
        bar1Paint = new Paint();
        bar1Paint.setColor(context.getResources().getColor(R.color.infographic_1));
        bar1Paint.setStyle(Paint.Style.FILL);
        bar2Paint = new Paint();
        bar2Paint.setColor(context.getResources().getColor(R.color.infographic_2));
        bar2Paint.setStyle(Paint.Style.FILL);
        bar3Paint = new Paint();
        bar3Paint.setColor(context.getResources().getColor(R.color.infographic_3));
        bar3Paint.setStyle(Paint.Style.FILL);
        bar4Paint = new Paint();
        bar4Paint.setColor(context.getResources().getColor(R.color.infographic_4));
        bar4Paint.setStyle(Paint.Style.FILL);
        borderPaint = new Paint();
        borderPaint.setColor(context.getResources().getColor(R.color.credits_graph_border));
        borderPaint.setStyle(Paint.Style.STROKE);

        clickListeners = new OnClickListener[4];
        boundaries = new float[4];

        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        pressed = true;
                        break;
                    case MotionEvent.ACTION_UP:
                        if (pressed) {
                            pressed = false;
                            int i = barAt(event);
                            if (i != -1)
                                if (clickListeners[i] != null) clickListeners[i].onClick(CreditsGraphBar.this);
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        pressed = false;
                        break;
                }
                // Returning true consumes every event, which keeps the view receiving the
                // ACTION_UP that follows ACTION_DOWN.
                return true;
            }
        });
    }

    /**
     * Segment ranges are open, so an x exactly on an edge, at 0, or past boundaries[3] returns -1.
     * With boundaries 15, 60, 135 and 165, x = 100 returns 2 and x = 200 returns -1.
     */
    public int barAt(final MotionEvent event) {
        if (event.getX() > 0 && event.getX() < boundaries[0]) return 0;
        else if (event.getX() > boundaries[0] && event.getX() < boundaries[1]) return 1;
        else if (event.getX() > boundaries[1] && event.getX() < boundaries[2]) return 2;
        else if (event.getX() > boundaries[2] && event.getX() < boundaries[3]) return 3;
        return -1;
    }

    public void setData(int maxCredits, float firstCredits, float secondCredits, float thirdCredits, float fourthCredits) {
        this.maxValue = maxCredits;
        this.firstWidth = firstCredits;
        this.secondWidth = secondCredits;
        this.thirdWidth = thirdCredits;
        this.fourthWidth = fourthCredits;
        invalidate();
    }

    public void setOnBarClickListener(int index, OnClickListener listener) {
        // Slots are stored at index - 1.
        if (index > 0 && index < 5) clickListeners[index - 1] = listener;
        else throw new RuntimeException("Click listener out of bounds");
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Pixels per credit. With the default widths and a 300 px wide view, factor is 3 and the
        // edges become 15, 60, 135 and 165, leaving the rest of the width as background.
        float factor = getWidth()/(float)maxValue;

        boundaries[0] = firstWidth*factor;
        boundaries[1] = (firstWidth+secondWidth)*factor;
        boundaries[2] = (firstWidth+secondWidth+thirdWidth)*factor;
        boundaries[3] = (firstWidth+secondWidth+thirdWidth+fourthWidth)*factor;

        canvas.drawRect(0, 0, getWidth(), getHeight(), backgroundPaint);
        canvas.drawRect(0, 0, boundaries[0], getHeight(), bar1Paint);
        canvas.drawRect(boundaries[0], 0, boundaries[1], getHeight(), bar2Paint);
        canvas.drawRect(boundaries[1], 0, boundaries[2], getHeight(), bar3Paint);
        canvas.drawRect(boundaries[2], 0, boundaries[3], getHeight(), bar4Paint);
        canvas.drawRect(0, 0, getWidth(), getHeight(), borderPaint);
    }
}
