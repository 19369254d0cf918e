/*
 * Draws a horizontal row of dot images for a pager. setSize rebuilds one ImageView child per page,
 * and setSelected moves the selected flag from the old child to the new one so the drawable can
 * reflect it. Size and selected index are stored in a SavedState parcel. On restore they are
 * reapplied through setSize then setSelected, which rebuilds the children. In the layout editor it
 * previews three dots with the first selected.
 */
package org.solrefen.mycpd.advicecasestudies;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.solrefen.mycpd.R;

public class ViewPagerIndicator extends LinearLayout
{

    private int size;
    private int padding;
    /**
     * Index of the child last marked selected. After setSize it may point at a fresh, unselected
     * child.
     */
    private int selectedIndex = 0;

    public ViewPagerIndicator (Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public ViewPagerIndicator (Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        setOrientation(HORIZONTAL);
        if (isInEditMode())
        {
            // Padding is in pixels on every side of each dot setSize creates, so it must be set
            // before setSize runs.
            padding = 4;
            setSize(3);
            setSelected(0);
        }
        else
        {
            padding = 4;
        }
    }

    @Override
    public void onRestoreInstanceState (Parcelable state)
    {
        if (!(state instanceof SavedState))
        {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState savedState = (SavedState) state;
        // The superclass gets its own state back before this view's fields are reapplied.
        super.onRestoreInstanceState(savedState.getSuperState());

        selectedIndex = savedState.selectedIndex;
        size = savedState.size;
        // Reapplying rebuilds the dots; restoring the fields alone would leave the row empty.
        setSize(size);
        setSelected(selectedIndex);
    }

    @Override
    protected Parcelable onSaveInstanceState ()
    {
        Parcelable superState = super.onSaveInstanceState();
        SavedState savedState = new SavedState(superState);
        savedState.selectedIndex = selectedIndex;
        savedState.size = size;
        return savedState;
    }

    public void setSelected (int index)
    {
        // Clamps only the upper end: with size 4, index 7 becomes 3. With size 0 it becomes -1,
        // and because getChildAt returns null out of range, no child is selected.
        if (index >= size)
            index = size - 1;

        // the previous child may be gone after the size changed
        View previous = getChildAt(selectedIndex);
        if (previous != null)
            previous.setSelected(false);
        selectedIndex = index;
        View current = getChildAt(selectedIndex);
        if (current != null)
            current.setSelected(true);
    }

    public void setSize (int size)
    {
        // Old dots are discarded, so any selection is lost until setSelected is called again.
        removeAllViews();
        for (int i = 0; i < size; i++)
        {
            ImageView indicator = new ImageView(getContext());
            indicator.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            indicator.setImageResource(R.drawable.view_pager_indicator);
            indicator.setPadding(padding, padding, padding, padding);
            addView(indicator);
        }
        this.size = size;
    }

    static class SavedState extends BaseSavedState
    {
        int selectedIndex;
        int size;

        SavedState(Parcelable superState)
        {
            super(superState);
        }

        /**
         * Reads the fields in the order writeToParcel writes them: selectedIndex, then size.
         */
        private SavedState(Parcel in)
        {
            super(in);
            selectedIndex = in.readInt();
            size = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags)
        {
            super.writeToParcel(out, flags);
            out.writeInt(selectedIndex);
            out.writeInt(size);
        }

        /**
         * The framework uses this creator to rebuild the state from a parcel when the view is
         * restored.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>()
        {
            @Override
            public SavedState createFromParcel(Parcel in)
            {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size)
            {
                return new SavedState[size];
            }
        };
    }
}
