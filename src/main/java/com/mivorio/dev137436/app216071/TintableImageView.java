/*
 * An ImageView that tints its drawable with a color filter. The ColorStateList comes either from
 * an XML attribute, read at construction, or from bindTint. When the drawable state changes, the
 * tint is reapplied if the list varies by state. The mode is SRC_IN, so the drawable keeps its
 * shape and alpha while its color is replaced.
 */
package com.mivorio.dev137436.app216071;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.databinding.ObservableInt;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView
{
    private ColorStateList tintList;
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    /**
     * Reads no attributes, so the view stays untinted until bindTint is called.
     */
    public TintableImageView(Context context)
    {
        super(context);
    }

    public TintableImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        loadTint(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        loadTint(context, attrs, defStyleAttr);
    }

    // Instance Methods

    private void applyTint()
    {
        // Picks the color for the current drawable state, falling back to transparent when no
        // state entry matches.
        if (tintList != null)
            setColorFilter(tintList.getColorForState(getDrawableState(), Color.TRANSPARENT), tintMode);
    }

    /**
     * Reads in any styled tint attributes
     * @param context
     * @param attrs
     * @param defStyleAttr
     */
    private void loadTint(Context context, AttributeSet attrs, int defStyleAttr)
    {
        try
        {
            // Read attributes and attempt to create ColorStateList
            if (context != null)
            {
                TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, Styleables.Styleable.TintableImageView, defStyleAttr, 0);

                // A resource reference is resolved through AppCompatResources, while a literal
                // color value is read directly as a single-color list.
                int resourceId = a.getResourceId(0, 0);
                if (resourceId != 0)
                    tintList = AppCompatResources.getColorStateList(context, resourceId);
                else
                    tintList = a.getColorStateList(0);

                a.recycle();
                applyTint();
            }
        }
        catch (Resources.NotFoundException ignored) { }
    }

    @Override
    protected void drawableStateChanged()
    {
        super.drawableStateChanged();

        // Tint is stateful, so update it
        if (tintList != null)
        {
            // A list that is not stateful gives the same color for every state, so reapplying it
            // would change nothing.
            if (tintList.isStateful())
                applyTint();
        }
    }

    /**
     * Replaces any XML tint with the bound single color and resets the mode to SRC_IN.
     */
    public static void bindTint(TintableImageView view, ObservableInt tint)
    {
        // Set tint
        ColorStateList tintList = ColorStateList.valueOf(tint.get());
        PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

        view.tintList = tintList;
        view.tintMode = tintMode;

        if (tintList != null)
        {
            // A list made by valueOf returns its one color for any state. The fallback 0 is fully
            // transparent. invalidate then triggers a redraw.
            view.setColorFilter(tintList.getColorForState(view.getDrawableState(), 0), tintMode);
            view.invalidate();
        }
        else
            view.clearColorFilter();
    }
}
