/*
 * A LinearLayout whose fade duration comes from a styled attribute, defaulting to 300 ms. When the
 * fade animation ends, the panel sets itself GONE. SavedState carries a visibility int through a
 * Parcel after the superclass state.
 */
package com.mivorio.dev137436.app216071;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout
{
    private int duration = 300;

    private boolean animating = false;
    private Animation fadeAnimation = null;

    public SlidingPanel(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // Index 0 of the styleable is the duration. The array is recycled straight after reading
        // because TypedArray instances are pooled.
        TypedArray a = context.obtainStyledAttributes(attrs, Styleables.Styleable.SlidingPanel, 0, 0);
        duration = a.getInt(0, duration);
        a.recycle();

        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
        fadeAnimation.setDuration(duration);
        // Field initializers run before the constructor body, so animationListener is already set
        // when it is attached here.
        fadeAnimation.setAnimationListener(animationListener);
    }

    static class SavedState extends BaseSavedState
    {
        int visibility;

        private SavedState(Parcel in)
        {
            super(in);
            // The read must mirror writeToParcel: the superclass state comes first, then the int.
            // Any other order would misread the parcel.
            visibility = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags)
        {
            super.writeToParcel(out, flags);
            out.writeInt(visibility);
        }

        /**
         * Parcelable requires a static CREATOR so the framework can rebuild a SavedState and
         * arrays of it.
         */
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>()
        {
            @Override
            public SavedState createFromParcel(Parcel source)
            {
                return new SavedState(source);
            }

            @Override
            public SavedState[] newArray(int size)
            {
                return new SavedState[size];
            }
        };
    }

    Animation.AnimationListener animationListener = new Animation.AnimationListener()
    {
        public void onAnimationEnd(Animation animation)
        {
            // Hides the panel and removes it from layout once the fade finishes.
            setVisibility(View.GONE);
        }
        public void onAnimationRepeat(Animation animation)
        {
        }

        public void onAnimationStart(Animation animation)
        {
        }
    };
}
