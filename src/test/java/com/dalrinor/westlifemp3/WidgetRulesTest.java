/*
 * Measures AspectRatioImageView instances built from attribute sets, as a layout would inflate
 * them, under fixed MeasureSpecs and compares each result as a "WxH" string, then checks
 * TimeFormatter at the edges of seconds, minutes and hours. The view helper gives each instance a
 * 100x50 drawable unless another is passed, so each expected size can be traced from a 2:1 ratio.
 */
package com.dalrinor.westlifemp3;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The measuring rules of AspectRatioImageView (the header of audio_main) and TimeFormatter's edges. */
@RunWith(RobolectricTestRunner.class)
public class WidgetRulesTest {
    /**
     * The flags are joined with "|", as in a layout's flags attribute.
     */
    private static final String BOTH = "keepAspectRatio|fitInside";
    /**
     * An UNSPECIFIED spec carries no size, so in these tests it stands for a side with no limit.
     */
    private static final int UNSPECIFIED = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

    /** A view as a layout declares it, showing a drawable of 100x50 unless told otherwise. */
    private static AspectRatioImageView view(String flags, String widthRatio, Drawable drawable) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet();
        if (flags != null) {
            attrs.addAttribute(R.attr.flags, flags);
        }
        // The ratio is always given together with the header as its target view.
        if (widthRatio != null) {
            attrs.addAttribute(R.attr.targetViewId, "@id/header").addAttribute(R.attr.widthRatio, widthRatio);
        }
        AspectRatioImageView view =
                new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs.build());
        if (drawable == null) {
            // A ShapeDrawable takes an explicit intrinsic size, which gives the 2:1 source that
            // the expected sizes are computed from.
            ShapeDrawable shape = new ShapeDrawable();
            shape.setIntrinsicWidth(100);
            shape.setIntrinsicHeight(50);
            drawable = shape;
        }
        view.setImageDrawable(drawable);
        return view;
    }

    private static int exactly(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    /**
     * Returns the measured size as "WxH", so one assertion checks both sides.
     */
    private static String measure(AspectRatioImageView view, int widthSpec, int heightSpec) {
        view.measure(widthSpec, heightSpec);
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    public void keepAspectRatioTakesTheHeightFromTheWidthAndFitInsideTheWidthFromTheHeight() {
        // padding comes off the available size and is added back
        AspectRatioImageView keep = view("keepAspectRatio", null, null);
        keep.setPadding(10, 10, 10, 10);
        // A width of 200 less 20 padding leaves 180; at 2:1 the height is 90, and adding 20
        // padding gives 110.
        assertEquals("200x110", measure(keep, exactly(200), UNSPECIFIED));
        AspectRatioImageView fit = view("fitInside", null, null);
        fit.setPadding(10, 10, 10, 10);
        // A height of 120 less 20 leaves 100; at 2:1 the width is 200, and adding 20 gives 220.
        assertEquals("220x120", measure(fit, UNSPECIFIED, exactly(120)));
    }

    @Test
    public void bothFlagsScaleByTheSmallerRatioToFitInside() {
        // 300x300 allows a scale of 3 by width and 6 by height; the smaller, 3, gives 300x150.
        assertEquals("300x150", measure(view(BOTH, null, null), exactly(300), exactly(300)));
        // 300x100 allows 3 by width and 2 by height; 2 is smaller, giving 200x100.
        assertEquals("200x100", measure(view(BOTH, null, null), exactly(300), exactly(100)));
        // an unspecified height (a vertical scroll) sets no limit: the width decides
        assertEquals("300x150", measure(view(BOTH, null, null), exactly(300), UNSPECIFIED));
    }

    @Test
    public void aTargetAncestorLimitsTheSizeByItsRatio() {
        FrameLayout target = new FrameLayout(RuntimeEnvironment.getApplication());
        target.setId(R.id.header);
        // The 400x400 layout params give the ancestor its size.
        target.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        AspectRatioImageView half = view(BOTH, "0.5", null);
        target.addView(half);
        // Half of the target's 400 width caps the view at 200, and 2:1 then gives 200x100.
        assertEquals("200x100", measure(half, exactly(400), exactly(400)));
        // a ratio of 1 sets no limit
        target.removeAllViews();
        AspectRatioImageView whole = view(BOTH, "1", null);
        target.addView(whole);
        assertEquals("400x200", measure(whole, exactly(400), exactly(400)));
    }

    @Test
    public void withoutFlagsOrAnIntrinsicSizeItMeasuresAsAnImageView() {
        // Without flags, the exact specs are taken as given.
        assertEquals("200x80", measure(view(null, null, null), exactly(200), exactly(80)));
        // A ColorDrawable has no intrinsic size, so even with flags the view keeps the exact
        // 200x80.
        assertEquals("200x80", measure(view(BOTH, null, new ColorDrawable()),
                exactly(200), exactly(80)));
        assertEquals("200x80", measure(view("keepAspectRatio", null, new ColorDrawable()),
                exactly(200), exactly(80)));
    }

    @Test
    public void timeFormatterEdges() {
        assertEquals("0:00", TimeFormatter.format(0));
        // 59999 ms shows as 0:59, so part seconds are dropped, not rounded.
        assertEquals("0:59", TimeFormatter.format(59999));
        assertEquals("59:59", TimeFormatter.format(3599999));
        // The hour field appears at 3600000 ms, and the minutes are then padded to two digits.
        assertEquals("1:00:00", TimeFormatter.format(3600000));
    }
}
