/*
 * An ImageView that sizes itself to its drawable's aspect ratio, fitting the width, the height or
 * both into the space its parent offers. The constructor reads the layout attributes once into
 * final fields. onMeasure then takes the offered size minus padding and may cap it at a fraction
 * of a chosen ancestor's size. It scales the drawable's intrinsic size into that space and passes
 * EXACTLY specs to ImageView, falling back to default measuring when nothing can be scaled.
 */
package com.ralreria.Michael;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean fitWidth;
    private final boolean fitHeight;
    private final int relativeToId;
    private final double widthRatio;
    private final double heightRatio;
    
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray ta = context.obtainStyledAttributes(
                            attrs
                            ,R.styleable.AspectRatioImageView
                            ,defStyle
                            ,0
                        );
        
        // The fit attribute is a bit set: bit value 1 fits the width, bit value 2 fits the height, and
        // 3 fits both.
        fitWidth = (ta.getInt(R.styleable.AspectRatioImageView_fit, 0) & 1) == 1;
        fitHeight = (ta.getInt(R.styleable.AspectRatioImageView_fit, 0) & 2) == 2;
        
        // A missing attribute gives -1, which onMeasure treats as "no ancestor to size against".
        relativeToId = ta.getResourceId(R.styleable.AspectRatioImageView_relativeTo, -1);
        widthRatio = ta.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = ta.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        
        // Recycling must come after every read, because the TypedArray can't be used once it is
        // returned.
        ta.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int paddingWidth = getPaddingLeft() + getPaddingRight();
        final int paddingHeight = getPaddingTop() + getPaddingBottom();
        
        // The spec mode is ignored, so the size works as a bound whatever the mode. It can go
        // negative when the padding is larger than the size.
        double availableWidth = MeasureSpec.getSize(widthMeasureSpec)-paddingWidth;
        double availableHeight = MeasureSpec.getSize(heightMeasureSpec)-paddingHeight;
        
        if (relativeToId != -1) {
            // With both ratios at 1.0 the ancestor lookup is skipped entirely, even when
            // relativeTo is set.
            if (widthRatio != 1.0 || heightRatio != 1.0) {
                // Walk up the ancestors to find the view the size is relative to.
                ViewParent parent = getParent();
                // The walk stops at the first parent that is not a View, such as the view root. If
                // no ancestor has the id, the available sizes stay as they are.
                while (parent != null && parent instanceof View) {
                    View v = (View) parent;
                    if (v.getId() == relativeToId) {
                        double relativeWidth = 0;
                        double relativeHeight = 0;
                        ViewGroup.LayoutParams lp = v.getLayoutParams();
                        if (lp != null) {
                            // A positive explicit layout size wins over the measured size.
                            // MATCH_PARENT and WRAP_CONTENT are negative, so they fall back to the
                            // measured size. Example: width 400, widthRatio 0.5, paddingWidth 20
                            // gives 180.
                            relativeWidth = lp.width > 0 ? lp.width : v.getMeasuredWidth();
                            relativeWidth *= widthRatio;
                            relativeWidth -= paddingWidth;

                            relativeHeight = lp.height > 0 ? lp.height : v.getMeasuredHeight();
                            relativeHeight *= heightRatio;
                            relativeHeight -= paddingHeight;
                            
                            // The cap only shrinks the available space and never grows it, and a
                            // non-positive result is ignored.
                            if (relativeWidth > 0 && availableWidth > relativeWidth) availableWidth = relativeWidth;
                            if (relativeHeight > 0 && availableHeight > relativeHeight) availableHeight = relativeHeight;
                        }
                        // Only the nearest ancestor with the id is used, even when it has no
                        // layout params.
                        break;
                    }
                    parent = v.getParent();
                }
            }
        }
        
        final Drawable drawable = getDrawable();
        if (drawable != null) {
            if (fitWidth && fitHeight) {
                double intrinsicWidth = drawable.getIntrinsicWidth();
                double intrinsicHeight = drawable.getIntrinsicHeight();
                
                // Drawables without an intrinsic size report -1, so they get default measuring.
                if (intrinsicWidth > 0 && intrinsicHeight > 0) {
                    // The smaller scale keeps both sides inside the space. Example: 300x300
                    // available with a 200x100 drawable gives scales 1.5 and 3, so 1.5 is used and
                    // the result is 300x150 plus padding.
                    final double ratio =
                        Math.min(
                            Math.abs(availableWidth / intrinsicWidth)
                            ,Math.abs(availableHeight / intrinsicHeight)
                        );
                    
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(
                                    (int)(intrinsicWidth * ratio + 0.5) + paddingWidth
                                    ,MeasureSpec.EXACTLY
                            )
                            ,MeasureSpec.makeMeasureSpec(
                                    (int)(intrinsicHeight * ratio + 0.5) + paddingHeight
                                    ,MeasureSpec.EXACTLY
                            )
                    );
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (fitWidth) {
                double intrinsicWidth = drawable.getIntrinsicWidth();
                if (intrinsicWidth > 0) {
                    // The width fills the available (capped) space and the height follows from
                    // it. Example: available width 300 with a 200x100 drawable gives a height of
                    // 150 plus paddingHeight.
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int)(availableWidth + 0.5) + paddingWidth, MeasureSpec.EXACTLY)
                            ,MeasureSpec.makeMeasureSpec(
                                    (int)((0.5+(availableWidth*drawable.getIntrinsicHeight()/intrinsicWidth)))+paddingHeight
                                    ,MeasureSpec.EXACTLY
                            )
                    );
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (fitHeight) {
                double intrinsicHeight = drawable.getIntrinsicHeight();
                if (intrinsicHeight > 0) {
                    // Mirror of the fitWidth case: the height fills the available space and the
                    // width is derived from it.
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(
                                    (int)((0.5+(availableHeight*drawable.getIntrinsicWidth()/intrinsicHeight)))+paddingWidth
                                    ,MeasureSpec.EXACTLY
                            )
                            ,MeasureSpec.makeMeasureSpec((int)(availableHeight + 0.5) + paddingHeight, MeasureSpec.EXACTLY)
                    );
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else {
                // A fit of 0 (neither bit set) keeps ImageView's own measuring.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
        else {
            // With no drawable there is no aspect ratio, so the parent's specs pass through
            // unchanged.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
