/*
 * Shows four rows, each with a "value/max" label and an InfographicBar, and keeps the eight
 * numbers that drive them. setValues stores the numbers and picks the colour for bars with nothing
 * to draw, then updateViews refreshes labels and bars together. Every bar is scaled against the
 * largest of the four maxima, so bar lengths are comparable across rows rather than each filling
 * its own width.
 */
package org.solrefen.mycpd.dashboard;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.solrefen.mycpd.R;

public class Infographic extends LinearLayout {

    private TextView valueText1;
    private TextView valueText2;
    private TextView valueText3;
    private TextView valueText4;

    private InfographicBar bar1;
    private InfographicBar bar2;
    private InfographicBar bar3;
    private InfographicBar bar4;

    private int value1;
    private int value2;
    private int value3;
    private int value4;

    private int max1;
    private int max2;
    private int max3;
    private int max4;

    private int emptyColor;
    private int zeroColor;
    private int color1;
    private int color2;
    private int color3;
    private int color4;
    private int lightColor1;
    private int lightColor2;
    private int lightColor3;
    private int lightColor4;

    private View container1;
    private View container2;
    private View container3;
    private View container4;

    public Infographic(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Expects the infographic layout to provide value_1..4, bar1..4 and ll1..4. Colours are
     * resolved once here, and each bar gets its row's strong colour for the value, the light
     * colour for the max, and the empty colour as its initial blank.
     */
    public Infographic(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        LayoutInflater.from(context).inflate(R.layout.infographic, this, true);
        this.valueText1 = (TextView) findViewById(R.id.value_1);
        this.valueText2 = (TextView) findViewById(R.id.value_2);
        this.valueText3 = (TextView) findViewById(R.id.value_3);
        this.valueText4 = (TextView) findViewById(R.id.value_4);

        this.bar1 = (InfographicBar) findViewById(R.id.bar1);
        this.bar2 = (InfographicBar) findViewById(R.id.bar2);
        this.bar3 = (InfographicBar) findViewById(R.id.bar3);
        this.bar4 = (InfographicBar) findViewById(R.id.bar4);

        container1 = findViewById(R.id.ll1);
        container2 = findViewById(R.id.ll2);
        container3 = findViewById(R.id.ll3);
        container4 = findViewById(R.id.ll4);

        emptyColor = getResources().getColor(R.color.infographic_bar_bg_empty);
        zeroColor = getResources().getColor(R.color.infographic_bar_bg_zero);
        color1 = getResources().getColor(R.color.infographic_1);
        color2 = getResources().getColor(R.color.infographic_2);
        color3 = getResources().getColor(R.color.infographic_3);
        color4 = getResources().getColor(R.color.infographic_4);

        lightColor1 = getResources().getColor(R.color.infographic_1_light);
        lightColor2 = getResources().getColor(R.color.infographic_2_light);
        lightColor3 = getResources().getColor(R.color.infographic_3_light);
        lightColor4 = getResources().getColor(R.color.infographic_4_light);

        bar1.setColors(color1, lightColor1, emptyColor);
        bar2.setColors(color2, lightColor2, emptyColor);
        bar3.setColors(color3, lightColor3, emptyColor);
        bar4.setColors(color4, lightColor4, emptyColor);
    }

    private void updateViews() {
        valueText1.setText(value1 + "/" + max1);
        valueText2.setText(value2 + "/" + max2);
        valueText3.setText(value3 + "/" + max3);
        valueText4.setText(value4 + "/" + max4);

        // Shared scale for all bars. With maxima 10, 20, 40 and 5, maxX is 40, so the row with max
        // 20 gets a light band half the bar's width, and a value of 5 in that row covers an
        // eighth.
        int maxX = max1;
        maxX = Math.max(maxX, max2);
        maxX = Math.max(maxX, max3);
        maxX = Math.max(maxX, max4);

        bar1.setValues(value1, max1, maxX);
        bar2.setValues(value2, max2, maxX);
        bar3.setValues(value3, max3, maxX);
        bar4.setValues(value4, max4, maxX);
    }

    /**
     * Only bars whose own max or the shared maximum is 0 show this colour, since InfographicBar
     * fills with blank only in that case.
     */
    private void setBlankColor(int blankColor) {
        bar1.setBlankColor(blankColor);
        bar2.setBlankColor(blankColor);
        bar3.setBlankColor(blankColor);
        bar4.setBlankColor(blankColor);
    }

    /**
     * All zeros with emptyOrNone true make every label read 0/0 and every bar a full blank fill in
     * the empty colour.
     */
    public void reset() {
        setValues(0, 0, 0, 0, 0, 0, 0, 0, true);
    }

    public void setValues(int primary1, int max1, int primary2, int max2, int primary3, int max3, int primary4, int max4, boolean emptyOrNone) {
        value1 = primary1;
        value2 = primary2;
        value3 = primary3;
        value4 = primary4;

        this.max1 = max1;
        this.max2 = max2;
        this.max3 = max3;
        this.max4 = max4;

        // true selects the empty colour and false the zero colour, for all four bars at once.
        setBlankColor(emptyOrNone ? emptyColor : zeroColor);

        updateViews();
    }

    /**
     * The listener goes on both the row container and its label, so a tap on either one triggers
     * it.
     */
    public void setOnBar1ClickListener(OnClickListener listener) {
        container1.setOnClickListener(listener);
        valueText1.setOnClickListener(listener);
    }

    public void setOnBar2ClickListener(OnClickListener listener) {
        container2.setOnClickListener(listener);
        valueText2.setOnClickListener(listener);
    }

    public void setOnBar3ClickListener(OnClickListener listener) {
        container3.setOnClickListener(listener);
        valueText3.setOnClickListener(listener);
    }

    public void setOnBar4ClickListener(OnClickListener listener) {
        container4.setOnClickListener(listener);
        valueText4.setOnClickListener(listener);
    }

}
