/*
 * An ImageView that tints its image with a color state list, taken from the tint attribute or from
 * setTint and applied as a PorterDuff color filter, SRC_IN by default. The color is chosen for the
 * current drawable state and chosen again when that state changes, so a stateful list can recolor
 * the image as the view's state changes.
 */
package com.dradaza.audioyasin06;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView
{
    private ColorStateList tintList;
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
        loadAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyle) 
    {
        super(context, attrs, defStyle);
        loadAttributes(context, attrs, defStyle);
    }

    /**
     * 0 is the fallback color when no entry in the list matches the current state.
     */
    private void applyTint()
    {
        if (tintList != null) 
            setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
    }

    private void loadAttributes(Context context, AttributeSet attrs, int defStyle)
    {
        try
        {
	    	if (context != null)
	    	{
		        // A resource id is tried first so AppCompatResources can resolve a color state
		        // list; otherwise the attribute's own value is read, which can give null when it
		        // is absent.
		        TintTypedArray array = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyle, 0);

		        int tintId = array.getResourceId(R.styleable.TintableImageView_tint, 0);
				if (tintId != 0)
					tintList = android.support.v7.content.res.AppCompatResources.getColorStateList(context, tintId);
				else
					tintList = array.getColorStateList(R.styleable.TintableImageView_tint);
				
		        array.recycle();
		        applyTint();
	    	}

        }
        catch (Resources.NotFoundException e) 
        { 
        }
    }
    
    /**
     * Unlike applyTint, a null list clears the existing filter instead of leaving it in place.
     */
    public final void setTint(ColorStateList tintList, PorterDuff.Mode mode) 
    {
        this.tintList = tintList;
        this.tintMode = mode;

        if (tintList != null) 
        {
            super.setColorFilter(tintList.getColorForState(getDrawableState(), 0), mode);
            invalidate();
        } 
        else
            super.clearColorFilter();
    }

    /**
     * Only stateful lists are reapplied, since a single-color list gives the same color in every
     * state.
     */
    @Override
    protected void drawableStateChanged() 
    {
        super.drawableStateChanged();
        
        if (tintList != null && tintList.isStateful())
        	applyTint();
    }
}
