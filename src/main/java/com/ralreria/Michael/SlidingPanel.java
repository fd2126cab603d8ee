/*
 * A LinearLayout that can fade itself out and then drop out of layout, with the fade length taken
 * from the layout XML. It also keeps its visibility across instance-state saves:
 * onSaveInstanceState stores the current visibility in a SavedState parcel, and
 * onRestoreInstanceState applies it again.
 */
package com.ralreria.Michael;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout
{
    Animation.AnimationListener animationListener;
    private int duration;
    private Animation fadeAnimation;

    public SlidingPanel(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);
        duration = 300;
        fadeAnimation = null;
        animationListener = new Animation.AnimationListener()
        {
            public final void onAnimationEnd(Animation animation)
            {
                // Runs only once the fade has finished, so the panel is still laid out while it
                // fades and gives up its space only afterwards.
                setVisibility(GONE);
            }

            public final void onAnimationRepeat(Animation animation)
            {
            }

            public final void onAnimationStart(Animation animation)
            {
            }
        };
        // Duration stays 300 ms when the layout leaves it unset; the array is recycled before the
        // animation is loaded.
        TypedArray styledAttributes = context.obtainStyledAttributes(attributeSet, R.styleable.SlidingPanel, 0, 0);
        duration = styledAttributes.getInt(R.styleable.SlidingPanel_panelDuration, 300);
        styledAttributes.recycle();
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    /**
     * Fades the panel out over the duration; the listener hides it when the fade ends.
     */
    public void hide()
    {
        // The one Animation loaded in the constructor is reused on every call, so the duration and
        // listener are set on it again each time before it starts.
        fadeAnimation.setDuration(duration);
        fadeAnimation.setAnimationListener(animationListener);
        startAnimation(fadeAnimation);
    }

    @Override
    protected Parcelable onSaveInstanceState()
    {
        SavedState savedState = new SavedState(super.onSaveInstanceState());
        savedState.visibility = getVisibility();
        return savedState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state)
    {
        // Assumes the state came from onSaveInstanceState above; any other Parcelable would fail
        // this cast with a ClassCastException.
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        // A panel that was GONE when the state was saved, for example after hide(), comes back
        // GONE and does not reappear.
        setVisibility(savedState.visibility);
    }

    static class SavedState extends View.BaseSavedState
    {
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>()
        {
            @Override
            public final SavedState createFromParcel(Parcel parcel)
            {
                return new SavedState(parcel);
            }

            @Override
            public final SavedState[] newArray(int size)
            {
                return new SavedState[size];
            }
        };
        /**
         * Holds the value from getVisibility(), such as VISIBLE or GONE.
         */
        int visibility;

        SavedState(Parcelable superState)
        {
            super(superState);
        }

        private SavedState(Parcel parcel)
        {
            super(parcel);
            // Read in the same order writeToParcel writes: the superclass fields first, then this
            // int.
            visibility = parcel.readInt();
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags)
        {
            super.writeToParcel(parcel, flags);
            parcel.writeInt(visibility);
        }
    }
}
