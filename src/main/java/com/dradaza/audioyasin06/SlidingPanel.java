/*
 * A LinearLayout that reads a duration from its XML attributes (300 when unset) and loads the fade
 * animation once, at construction. The listener hides the panel whenever an animation it is
 * attached to ends. The nested saved state carries one int through a Parcel, after the base state.
 */
package com.dradaza.audioyasin06;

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
	private int duration = 300;
	private boolean animating = false;
	private Animation fadeAnimation = null;

	/**
	 * Sets GONE rather than INVISIBLE, so the hidden panel also gives up its layout space; start
	 * and repeat events are ignored.
	 */
	Animation.AnimationListener animationListener = new Animation.AnimationListener()
	{
        public final void onAnimationEnd(Animation anim)
        {
            setVisibility(View.GONE);
        }
		
        public final void onAnimationRepeat(Animation anim) {}
        public final void onAnimationStart(Animation anim) {}
    };
	
	public SlidingPanel(Context context, AttributeSet attributes) 
	{
		super(context, attributes);
	
		// No default style is applied, and the array must be recycled once the value is read, as
		// done below.
		TypedArray attrs = context.obtainStyledAttributes(attributes, R.styleable.SlidingPanel, 0, 0);
		// The value stays 300 when the attribute is absent.
		duration = attrs.getInt(R.styleable.SlidingPanel_duration, 300);
        attrs.recycle();
        
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
	}
	
	static class SavedState extends BaseSavedState 
	{
		int savedValue;
		
		private SavedState(Parcel source) 
		{
			super(source);
			// Read after super(source) so the order matches writeToParcel: base state first, then
			// this int.
			savedValue = source.readInt();
		}
	
		@Override
		public void writeToParcel(Parcel dest, int flags) 
		{
			super.writeToParcel(dest, flags);
			dest.writeInt(savedValue);
		}
		
		/**
		 * Lets the framework rebuild a SavedState from a Parcel when view state is restored.
		 */
		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			@Override
			public SavedState createFromParcel(Parcel source) {
				return new SavedState(source);
			}
	
			@Override
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};	
	}
}
