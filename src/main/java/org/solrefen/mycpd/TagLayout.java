/*
 * Lays out child views in wrapping rows, with the gaps between them read from XML attributes.
 * onMeasure measures each visible child and sums the rows to find the height. onLayout repeats the
 * same left-to-right walk to place children at those measured sizes, so the two wrap tests must
 * stay in step. Children that are GONE take no space.
 */
package org.solrefen.mycpd;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import org.solrefen.mycpd.utils.AppUtils;

/** A layout that places its children left to right and wraps them onto a new row
 * when a child does not fit in the remaining width.
 */
public class TagLayout extends ViewGroup {
    private int horizontalSpacing;
    private int verticalSpacing;
    private Paint paint;

    public TagLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TagLayout);
        try {
            // Indexes 0 and 1 are positions in the R.styleable.TagLayout array; a missing
            // attribute gives 0, so by default there are no gaps.
            horizontalSpacing = a.getDimensionPixelSize(0, 0);
            verticalSpacing = a.getDimensionPixelSize(1, 0);
            setMinimumHeight(AppUtils.dipToPx(context, 28));
        }
        finally {
            // recycle runs in finally, so the TypedArray is returned even if a read throws.
            a.recycle();
        }
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.RED);
        paint.setStrokeWidth(2);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        int top = getPaddingTop();

        int w = r - l;
        int rowHeight = 0;

        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);

            if (view.getVisibility() == GONE)
                continue;

            int width = view.getMeasuredWidth();
            int height = view.getMeasuredHeight();

            // Wraps when the child would pass the right padding. For example, take width 300, no
            // padding, horizontal spacing 8, and children 120, 120 and 100 wide. The first two go
            // at 0 and 128, and left becomes 256. Then 256 + 100 > 300, which sends the third
            // child to a new row at left 0.
            if (left + width + getPaddingRight() > w) {
                left = getPaddingLeft();
                top += rowHeight + verticalSpacing;
                rowHeight = height;
            }
            else {
                rowHeight = Math.max(height, rowHeight);
            }

            view.layout(
                    left, top, left + width, top + height
            );

            // The spacing is added after each child, including the last in a row; it only matters
            // to the next wrap test.
            left += width + horizontalSpacing;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int width = 0;
        int height = 0;
        int rowHeight = 0;
        int w = MeasureSpec.getSize(widthMeasureSpec);

        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);

            if (view.getVisibility() == GONE)
                continue;

            int childWidthMeasureSpec = widthMeasureSpec;
            int childHeightMeasureSpec = heightMeasureSpec;

            // Children get the parent's spec minus its padding, resolved against their own layout
            // width and height.
            childWidthMeasureSpec = getChildMeasureSpec(
                    childWidthMeasureSpec,
                    getPaddingLeft() + getPaddingRight(),
                    view.getLayoutParams().width
            );
            childHeightMeasureSpec = getChildMeasureSpec(
                    childHeightMeasureSpec,
                    getPaddingTop() + getPaddingBottom(),
                    view.getLayoutParams().height
            );

            view.measure(childWidthMeasureSpec, childHeightMeasureSpec);

            width = view.getMeasuredWidth();
            height = view.getMeasuredHeight();
            rowHeight = Math.max(height, rowHeight);

            if (left + width + getPaddingRight() > w) {
                left = getPaddingLeft();
                top += rowHeight + verticalSpacing;
                rowHeight = height;
            }

            left += width + horizontalSpacing;
        }

        height = top + rowHeight + getPaddingBottom();

        // The width is always the spec's size, whatever its mode. The height is the summed rows
        // clamped by resolveSize, then raised to at least the 28 dp minimum set in the
        // constructor.
        int measuredWidth = w;
        int measuredHeight = resolveSize(height, heightMeasureSpec);

        setMeasuredDimension(
                measuredWidth,
                Math.max(
                        measuredHeight,
                        getSuggestedMinimumHeight()
                )
        );
    }
}
