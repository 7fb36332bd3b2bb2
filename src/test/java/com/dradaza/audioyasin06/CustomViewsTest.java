/*
 * Robolectric tests of the app's custom views, each built from an AttributeSet made in code so
 * that only the attributes under test are set. They check AspectRatioImageView sizing against a
 * 200x100 bitmap, SlidingPanel's state after its animation ends and its SavedState parcelling, and
 * TintableImageView's colour filter across view states. They also check that
 * MaxTextureSizeLinearLayout stops drawing after a software draw without changing TextureLimits.
 */
package com.dradaza.audioyasin06;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Parcel;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {
    /**
     * A fully set-up plain Activity supplies the context and resources every view needs.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Takes alternating attribute ids and string values, e.g. attrs(R.attr.adjust, "width") sets
     * one attribute; an odd count fails on the missing value.
     */
    private static AttributeSet attrs(Object... nameValues) {
        Robolectric.AttributeSetBuilder builder = Robolectric.buildAttributeSet();
        for (int i = 0; i < nameValues.length; i += 2) {
            builder.addAttribute((Integer) nameValues[i], (String) nameValues[i + 1]);
        }
        return builder.build();
    }

    private AspectRatioImageView measured(int width, int height, AttributeSet attrs) {
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        // Every image is 200x100, a 2:1 ratio, so each expected size follows from it.
        view.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        return view;
    }

    @Test
    public void aspectRatioImageViewKeepsTheImageAspect() {
        // With both sides adjustable, the width of 460 stays and the height becomes 460 / 2 = 230,
        // inside the 300 offered.
        AspectRatioImageView both = measured(460, 300, attrs(R.attr.adjust, "width|height"));
        assertEquals(460, both.getMeasuredWidth());
        assertEquals(230, both.getMeasuredHeight());

        // With adjust set to width, the width of 460 is kept and the height becomes 230 although
        // 600 was offered.
        AspectRatioImageView width = measured(460, 600, attrs(R.attr.adjust, "width"));
        assertEquals(460, width.getMeasuredWidth());
        assertEquals(230, width.getMeasuredHeight());

        // With adjust set to height, the height of 100 is kept and the width becomes 100 * 2 = 200
        // out of 600.
        AspectRatioImageView height = measured(600, 100, attrs(R.attr.adjust, "height"));
        assertEquals(200, height.getMeasuredWidth());
        assertEquals(100, height.getMeasuredHeight());
    }

    @Test
    public void aspectRatioImageViewStaysWithinItsBoundParent() {
        FrameLayout parent = new FrameLayout(activity);
        // The parent gets the id that the boundParent attribute names, so the view can find it.
        parent.setId(R.id.toolbar);
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs(
                R.attr.adjust, "width|height",
                R.attr.boundParent, "@id/toolbar",
                R.attr.boundWidthRatio, "0.5"));
        view.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        parent.addView(view, new FrameLayout.LayoutParams(400, 400));
        parent.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        view.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY));
        // 400 * 0.5 bounds the width at 200, so the 2:1 image is 200x100.
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
    }

    @Test
    public void slidingPanelReadsItsDurationAndLeavesTheLayoutAfterFading() {
        // Calling the animation listener's end directly, with no animation run, leaves the panel
        // GONE.
        SlidingPanel panel = new SlidingPanel(activity, attrs(R.attr.duration, "500"));
        panel.animationListener.onAnimationEnd(null);
        assertEquals(View.GONE, panel.getVisibility());

        Parcel parcel = Parcel.obtain();
        // A SavedState is created from a parcel holding an empty super state and a zero value,
        // then set to 7 and sent through a second parcel to check that the value survives.
        SlidingPanel.SavedState state = SlidingPanel.SavedState.CREATOR.createFromParcel(emptyState());
        state.savedValue = 7;
        state.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        assertEquals(7, SlidingPanel.SavedState.CREATOR.createFromParcel(parcel).savedValue);
    }

    private static Parcel emptyState() {
        Parcel parcel = Parcel.obtain();
        View.BaseSavedState.EMPTY_STATE.writeToParcel(parcel, 0);
        parcel.writeInt(0);
        parcel.setDataPosition(0);
        return parcel;
    }

    @Test
    public void tintableImageViewTintsByStateAndClears() {
        TintableImageView view = new TintableImageView(activity, attrs(R.attr.tint, "#FFFF0000"));
        // The tint attribute alone gives a SRC_IN filter of that colour.
        assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_IN), view.getColorFilter());

        ColorStateList states = new ColorStateList(new int[][] {{android.R.attr.state_pressed}, {}},
                new int[] {Color.BLUE, Color.GREEN});
        view.setTint(states, PorterDuff.Mode.MULTIPLY);
        // The state list picks the colour for the current state: unpressed falls through to the
        // empty state set, green, and pressing switches to blue.
        assertEquals(new PorterDuffColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY), view.getColorFilter());
        view.setPressed(true);
        assertEquals(new PorterDuffColorFilter(Color.BLUE, PorterDuff.Mode.MULTIPLY), view.getColorFilter());

        // A null tint removes the filter.
        view.setTint(null, PorterDuff.Mode.SRC_IN);
        assertEquals(null, view.getColorFilter());
    }

    @Test
    public void maxTextureSizeLayoutDrawsOnceAndKeepsLimitsFromSoftwareCanvas() {
        // A new layout starts out drawing so its first draw can take limits; a software canvas
        // leaves TextureLimits unchanged, but the layout still stops drawing afterwards.
        MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(activity, null);
        assertFalse(layout.willNotDraw());
        int width = TextureLimits.maxBitmapWidth;
        layout.onDraw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
        assertEquals(width, TextureLimits.maxBitmapWidth);
        assertTrue(layout.willNotDraw());
    }
}
