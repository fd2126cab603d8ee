/*
 * Robolectric tests that inflate the custom_views_example layout inside a plain activity. They
 * check how AspectRatioImageView measures, how SlidingPanel fades out and keeps its hidden state
 * across a save and restore, and how TintableImageView's colour filter follows its drawable state.
 * Each test inflates a fresh copy of the layout.
 */
package com.ralreria.Michael;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The three custom views, inflated from the README's example layout.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private View inflate() {
        // A FrameLayout parent supplies layout params while attachToRoot false leaves the view
        // detached.
        return activity.getLayoutInflater().inflate(R.layout.custom_views_example, new FrameLayout(activity), false);
    }

    private static void measure(View root, AspectRatioImageView cover, int width, int height) {
        // The root is measured at exactly 400 by 400 pixels before the cover's measured size is
        // read.
        int spec = MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY);
        root.measure(spec, spec);
        assertEquals(width, cover.getMeasuredWidth());
        assertEquals(height, cover.getMeasuredHeight());
    }

    @Test
    public void aspectRatioImageViewFitsItsDrawableUnderTheAncestorCap() {
        View root = inflate();
        AspectRatioImageView cover = root.findViewById(R.id.example_cover);
        // 400 wide, capped by half the 400 frame: the 24x24 drawable makes it 200 square.
        measure(root, cover, 200, 200);
        // A missing or size-less drawable gets the default measuring.
        cover.setImageDrawable(null);
        // With a null drawable the cover takes the full 400 width and a height of 0.
        measure(root, cover, 400, 0);
        cover.setImageDrawable(new ColorDrawable(0xff000000));
        measure(root, cover, 400, 1);
    }

    @Test
    public void slidingPanelHidesAfterItsFadeAndStaysHiddenWhenRestored() {
        View root = inflate();
        // Attaches the layout to the activity before the fade starts.
        activity.setContentView(root);
        SlidingPanel panel = root.findViewById(R.id.example_panel);
        panel.hide();
        // Right after hide, a 200 ms animation is set and the panel is still VISIBLE; it becomes
        // GONE only when the fade ends.
        assertEquals(200, panel.getAnimation().getDuration());
        assertEquals(View.VISIBLE, panel.getVisibility());
        // Robolectric runs the frames up to the fade's end.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, panel.getVisibility());

        // Saves the hierarchy state, writes it through a Parcel as a real save would, and restores
        // it into a fresh inflation.
        SparseArray<Parcelable> state = new SparseArray<>();
        root.saveHierarchyState(state);
        Parcel parcel = Parcel.obtain();
        parcel.writeSparseArray(state);
        // The parcel must be rewound to position 0 before reading back what was written.
        parcel.setDataPosition(0);
        View restored = inflate();
        restored.restoreHierarchyState(parcel.readSparseArray(getClass().getClassLoader()));
        assertEquals(View.GONE, restored.findViewById(R.id.example_panel).getVisibility());
    }

    @Test
    public void tintableImageViewTintsByDrawableState() {
        TintableImageView icon = inflate().findViewById(R.id.example_icon);
        // The layout's own tint is expected to be the accent colour in SRC_IN mode, whatever the
        // pressed state.
        int accent = activity.getColor(R.color.accent);
        // A stateless tint stays when the state changes.
        icon.setPressed(true);
        assertEquals(new PorterDuffColorFilter(accent, PorterDuff.Mode.SRC_IN), icon.getColorFilter());

        // The pressed state maps to the first colour and any other state to the second; the filter
        // follows the current state as soon as the tint is set and whenever the state changes.
        icon.setImageTint(new ColorStateList(new int[][] {{android.R.attr.state_pressed}, {}},
                new int[] {0xffff0000, 0xff0000ff}), PorterDuff.Mode.SRC_ATOP);
        assertEquals(new PorterDuffColorFilter(0xffff0000, PorterDuff.Mode.SRC_ATOP), icon.getColorFilter());
        icon.setPressed(false);
        assertEquals(new PorterDuffColorFilter(0xff0000ff, PorterDuff.Mode.SRC_ATOP), icon.getColorFilter());
        // A null tint removes the colour filter entirely.
        icon.setImageTint(null, PorterDuff.Mode.SRC_IN);
        assertNull(icon.getColorFilter());
    }
}
