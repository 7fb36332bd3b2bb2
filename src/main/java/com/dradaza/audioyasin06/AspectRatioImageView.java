/*
 * ImageView that sizes itself from its drawable's intrinsic aspect ratio. Constructor-read
 * attributes choose which dimension drives the size and may name an ancestor whose size, scaled by
 * a ratio, caps the available space. onMeasure first computes the content space from the incoming
 * specs minus padding. It then optionally shrinks that space to the ancestor's bound and finally
 * hands super exact specs derived from the drawable's proportions. When there is no drawable, no
 * adjust bit, or no usable intrinsic size, it measures like a plain ImageView.
 */
package com.dradaza.audioyasin06;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An {@link android.widget.ImageView} that shrinks to match the image's boundaries and (optionally)
 * fits its parent's boundaries.
 */

public class AspectRatioImageView extends ImageView {

    /**
     * All five settings are read once from XML in the constructor and never change afterwards.
     */
    private final boolean adjustWidth;
    private final boolean adjustHeight;
    private final int parentId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // adjust is a bit set: 0x1 enables width adjustment, 0x2 height; a value of 3
        // enables both.
        this.adjustWidth = (typedArray.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x1) == 0x1;
        this.adjustHeight = (typedArray.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x2) == 0x2;
        // -1 is the sentinel for no bound parent; onMeasure checks this value before walking
        // ancestors.
        this.parentId = typedArray.getResourceId(R.styleable.AspectRatioImageView_boundParent, -1);
        // The ratios scale the bound parent's size; the default of 1 means the full parent size.
        this.widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_boundWidthRatio, 1);
        this.heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_boundHeightRatio, 1);
        typedArray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int paddingH = getPaddingLeft() + getPaddingRight();
        int paddingV = getPaddingTop() + getPaddingBottom();

        // Content space is the spec size minus padding; the parent bound below can only lower
        // these values, never raise them.
        double newWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingH;
        double newHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingV;

        // Check parent bounds, if any
        if (this.parentId != -1 && (widthRatio != 1 || heightRatio != 1)) {
            ViewParent parent = getParent();
            // Climbs ancestors until one has the configured id, stopping at the first match or at
            // a non-View parent such as the view root.
            while (parent instanceof View) {
                View p = ((View) parent);
                if (p.getId() == this.parentId) {
                    ViewGroup.LayoutParams layoutParams = p.getLayoutParams();
                    if (layoutParams != null) {
                        double layoutWidth;
                        // A positive layout width is a fixed pixel size; MATCH_PARENT and
                        // WRAP_CONTENT are negative constants, so they fall back to the parent's
                        // last measured width. Example: a parent 600 px wide, ratio 0.5 and 20 px
                        // horizontal padding cap the width at 600 * 0.5 - 20 = 280.
                        if (layoutParams.width > 0) {
                            layoutWidth = (layoutParams.width * widthRatio) - paddingH;
                        } else {
                            layoutWidth = (p.getMeasuredWidth() * widthRatio) - paddingH;
                        }

                        double layoutHeight;
                        if (layoutParams.height > 0) {
                            layoutHeight = (layoutParams.height * heightRatio) - paddingV;
                        } else {
                            layoutHeight = (p.getMeasuredHeight() * heightRatio) - paddingV;
                        }

                        // Limits that are not positive are ignored, and a limit only applies when
                        // it is smaller than the space already available.
                        if (layoutHeight > 0 && newHeight > layoutHeight) {
                            newHeight = layoutHeight;
                        }

                        if (layoutWidth > 0 && newWidth > layoutWidth) {
                            newWidth = layoutWidth;
                        }
                    }
                    break;
                }

                parent = parent.getParent();
            }
        }

        Drawable d = getDrawable();
        if (d != null) {
            // With both bits set, one scale factor fits the whole image inside the space. Example:
            // 1000x800 space, 400x200 drawable: factor = min(2.5, 4) = 2.5, giving exact 1000x500
            // plus padding.
            if (adjustWidth && adjustHeight) {
                double w = d.getIntrinsicWidth();
                double h = d.getIntrinsicHeight();

                // Drawables without an intrinsic size report -1, so they fall back to default
                // measuring.
                if (w <= 0 || h <= 0) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } else {
                    double factor = Math.min(Math.abs(newWidth / w), Math.abs(newHeight / h));
                    // Adding 0.5 before the int cast rounds the positive size to the nearest pixel
                    // instead of truncating.
                    int desiredWidth = (int) (factor * w + 0.5f) + paddingH;
                    int desiredHeight = (int) (factor * h + 0.5f) + paddingV;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(desiredWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(desiredHeight, MeasureSpec.EXACTLY));
                }
            } else if (adjustWidth) {
                double w = d.getIntrinsicWidth();
                if (w <= 0) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } else {
                    double h = d.getIntrinsicHeight();
                    double desiredHeight = (newWidth * h) / w;
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) (desiredHeight + 0.5f) + paddingV, MeasureSpec.EXACTLY));
                }
            } else if (adjustHeight) {
                double h = d.getIntrinsicHeight();
                if (h <= 0) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } else {
                    double w = d.getIntrinsicWidth();
                    double desiredWidth = (w * newHeight) / h;
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) (desiredWidth + 0.5f) + paddingH, MeasureSpec.EXACTLY), heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
