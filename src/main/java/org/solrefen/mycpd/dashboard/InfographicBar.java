/*
 * Draws one horizontal bar with a light band for the total and a stronger band for the primary
 * value on top of it, both measured from the left against a shared maximum. When the total or the
 * maximum is 0, it fills the whole view with the blank colour instead.
 */
package org.solrefen.mycpd.dashboard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class InfographicBar extends View {

    private int primaryValue;
    private int totalValue;
    private int maxValue;

    private Paint primaryPaint;
    private Paint blankPaint;
    private Paint totalPaint;

    public InfographicBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * These paints hold fixed colours only until setColors replaces them.
     */
    public InfographicBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        primaryPaint = new Paint();
        primaryPaint.setColor(Color.argb(255, 255, 0, 0));
        primaryPaint.setStyle(Paint.Style.FILL);
        totalPaint = new Paint();
        totalPaint.setColor(Color.argb(255, 0, 255, 0));
        totalPaint.setStyle(Paint.Style.FILL);
        blankPaint = new Paint();
        blankPaint.setColor(Color.argb(255, 0, 0, 255));
        blankPaint.setStyle(Paint.Style.FILL);
    }

    public void setColors(int primaryColor, int totalColor, int blankColor) {
        primaryPaint.setColor(primaryColor);
        totalPaint.setColor(totalColor);
        setBlankColor(blankColor);

        invalidate();
    }

    public void setValues(int primary, int total, int max) {
        primaryValue = primary;
        totalValue = total;
        maxValue = max;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (totalValue == 0 || maxValue == 0) {
            // Would have a potential divide by 0 / nothing to draw
            canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), blankPaint);
        }
        else {
            // Width 200, max 40, total 20 and primary 15 give 5 px per unit, a total band reaching
            // 100 and a primary band reaching 75; the space to the right of the total band is not
            // drawn.
            float units = (float)canvas.getWidth()/(float)maxValue;

            float rightTip = units*(float)totalValue;

            canvas.drawRect(0, 0, rightTip, canvas.getHeight(), totalPaint);

            // Primary is drawn second so it overlays the total band.
            rightTip = units*(float)primaryValue;

            canvas.drawRect(0, 0, rightTip, canvas.getHeight(), primaryPaint);
        }
    }

    public void setBlankColor(int blankColor) {
        blankPaint.setColor(blankColor);
        invalidate();
    }
}
