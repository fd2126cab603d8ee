/*
 * An ImageView that tints its image with a colour filter taken from a ColorStateList, set either
 * through the tint XML attribute or through setImageTint. The mode defaults to SRC_IN. The colour
 * is picked for the view's current drawable state and applied again when that state changes.
 */
package com.ralreria.Michael;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.annotation.Nullable;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

@SuppressLint("AppCompatCustomView")
public class TintableImageView extends ImageView
{
    private ColorStateList tint;
    private PorterDuff.Mode tintMode;

    public TintableImageView(Context context, @Nullable AttributeSet set)
    {
        super(context, set);
        tintMode = PorterDuff.Mode.SRC_IN;
        loadTintAttributes(context, set, 0);
    }

    public TintableImageView(Context context, @Nullable AttributeSet set, int defStyleAttr)
    {
        super(context, set, defStyleAttr);
        tintMode = PorterDuff.Mode.SRC_IN;
        loadTintAttributes(context, set, defStyleAttr);
    }

    private void applyTint()
    {
        // When no state in the list matches, the colour falls back to 0, which is fully
        // transparent. A null tint leaves any existing filter untouched.
        if (tint != null) setColorFilter(tint.getColorForState(getDrawableState(), 0), tintMode);
    }

    @SuppressLint("RestrictedApi")
    private void loadTintAttributes(Context context, AttributeSet set, int defStyleAttr)
    {
        if (context != null)
        {
            try
            {
                TintTypedArray styledAttributes = TintTypedArray.obtainStyledAttributes(context, set, R.styleable.TintableImageView, defStyleAttr, 0);
                // A resource reference is resolved through AppCompatResources, so colour selector
                // resources load. An inline colour value goes through getColorStateList instead.
                int resourceId = styledAttributes.getResourceId(R.styleable.TintableImageView_tint, 0);
                if (resourceId != 0)
                    tint = AppCompatResources.getColorStateList(context, resourceId);
                else
                    tint = styledAttributes.getColorStateList(R.styleable.TintableImageView_tint);
                styledAttributes.recycle();
                applyTint();
            } catch (Resources.NotFoundException e) {}
        }
    }

    public final void setImageTint(@Nullable ColorStateList colorStateList, PorterDuff.Mode mode)
    {
        tint = colorStateList;
        tintMode = mode;
        // Passing null clears the colour filter, so the image is drawn without a tint.
        if (colorStateList != null)
        {
            super.setColorFilter(colorStateList.getColorForState(getDrawableState(), 0), mode);
            invalidate();
            return;
        }
        super.clearColorFilter();
    }

    @Override
    protected void drawableStateChanged()
    {
        super.drawableStateChanged();
        // Only a stateful list can change colour when the view is pressed, focused or similar, so
        // plain colours skip the extra work.
        if (tint != null && tint.isStateful()) applyTint();
    }
}
