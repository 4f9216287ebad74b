/*
 * Robolectric tests of how AspectRatioImageView measures itself. With its adjust attribute it
 * shrinks to the drawable's intrinsic aspect ratio inside exact measure specs. Without adjust or
 * an intrinsic size it keeps the given size like a plain image view, and an ancestor named by
 * ratioViewId caps its size at widthRatio and heightRatio of that ancestor. Each case builds the
 * view from an attribute set, sets a drawable and reports the measured size as "WxH".
 */
package com.calrovio.dragonballheroesringtones;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds the view from a synthetic attribute set, so the adjust flags are parsed through the
     * same constructor that layout inflation uses.
     */
    private AspectRatioImageView view(String adjust, Drawable drawable) {
        AspectRatioImageView view = new AspectRatioImageView(context,
                Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, adjust).build());
        view.setImageDrawable(drawable);
        return view;
    }

    /**
     * A ShapeDrawable has no intrinsic size of its own; setting one gives the view a
     * width-to-height ratio to work from.
     */
    private static Drawable image(int width, int height) {
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(width);
        drawable.setIntrinsicHeight(height);
        return drawable;
    }

    private static String measure(View view, int width, int height) {
        // Both specs are EXACTLY, so any result smaller than the given size can only come from the
        // view's own adjustment.
        view.measure(makeMeasureSpec(width, EXACTLY), makeMeasureSpec(height, EXACTLY));
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    public void adjustsToTheDrawablesAspectRatio() {
        // Both sides: the image fits inside the given size.
        assertEquals("100x50", measure(view("width|height", image(200, 100)), 100, 100));
        // Width: the height follows the given width.
        assertEquals("300x150", measure(view("width", image(200, 100)), 300, 300));
        // Height: the width follows the given height.
        assertEquals("200x100", measure(view("height", image(200, 100)), 300, 100));
    }

    @Test
    public void measuresAsAnImageViewWithoutAdjustOrIntrinsicSize() {
        // A ColorDrawable reports no intrinsic size, so there is no ratio and the exact 120x80 is
        // kept.
        assertEquals("120x80", measure(view("width|height", new ColorDrawable(0xff000000)), 120, 80));
        // Null attributes mean no adjust flags, so even a 2:1 drawable keeps the exact size.
        AspectRatioImageView plain = new AspectRatioImageView(context, null);
        plain.setImageDrawable(image(200, 100));
        assertEquals("120x80", measure(plain, 120, 80));
    }

    @Test
    public void theRatioAncestorCapsTheSize() {
        AspectRatioImageView view = new AspectRatioImageView(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "width|height")
                .addAttribute(R.attr.ratioViewId, "@id/recycler")
                .addAttribute(R.attr.widthRatio, "0.5")
                .addAttribute(R.attr.heightRatio, "0.5").build());
        view.setImageDrawable(image(200, 100));
        FrameLayout inner = new FrameLayout(context);
        inner.addView(view);
        FrameLayout ancestor = new FrameLayout(context);
        // ratioViewId names R.id.recycler, so this frame is the ancestor reached by walking up
        // from the view through inner.
        ancestor.setId(R.id.recycler);
        // The 400x400 layout params scaled by the two 0.5 ratios cap the view at 200x200, and the
        // 2:1 image then fits as 200x100.
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        ancestor.addView(inner);
        // Capped at 200x200 instead of 300x300.
        assertEquals("200x100", measure(view, 300, 300));
        // With no ancestor of that id, the search stops at the window and nothing is capped.
        ancestor.setId(View.NO_ID);
        // Attaching the hierarchy to an activity gives the upward search a window to end at; the
        // 300x300 spec then applies uncapped, giving 300x150.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(ancestor);
        assertEquals("300x150", measure(view, 300, 300));
    }
}
