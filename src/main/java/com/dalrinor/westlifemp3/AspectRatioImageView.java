package com.dalrinor.westlifemp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
  * An ImageView that maintains the aspect ratio of the image
  * it displays and optionally ensures that it fits inside its
  * container. This means a few things:
  *
  * 1. With only KEEP_ASPECT_RATIO set, the height follows
  *    from the available width.
  * 2. With only FIT_INSIDE set, the width follows from the
  *    available height.
  * 3. With both set, the image is scaled to fit inside the
  *    available width and height.
  * 4. If targetViewId is set and a width or height ratio other
  *    than 1 is given, the available width and height are limited
  *    to that ratio of the ancestor view with that id, adjusted
  *    for any padding.
  *
  * @extends ImageView
  */
public class AspectRatioImageView extends ImageView {
    private final boolean fitInside;
    private final boolean keepAspectRatio;
    private final int targetViewId;
    private final double widthRatio;
    private final double heightRatio;

    /**
     * Defines this new instance and fetches relevant custom
     * properties from the 'attrs' parameter.
     *
     * @param context   A valid Context object.
     * @param attrs     An optional AttributeSet object 
     *                  containing parameters to parse during
     *                  instantiation.
     */
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    /**
     * Defines this new instance and fetches relevant custom
     * properties from the 'attrs' parameter. Its major
     * difference from the 2-parameter constructor is
     * the definition of 'defStyle'.
     *
     * @param context   A valid Context object.
     * @param attrs     An optional AttributeSet object 
     *                  containing parameters to parse during
     *                  instantiation.
     * @param defStyle  A default style to apply.
     */
    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Obtain styling properties, in particular whether
        // the control should fit inside the container.
        TypedArray a = context.obtainStyledAttributes(attrs,
                        R.styleable.AspectRatioImageView,
                        defStyle,
                        0);
        // Bit 0 of the flags attribute selects KEEP_ASPECT_RATIO and bit 1 selects FIT_INSIDE; a
        // value of 3 sets both.
        int flags = a.getInt(R.styleable.AspectRatioImageView_flags, 0);
        keepAspectRatio = (flags & 0x00000001) == (1);
        fitInside = (flags & 0x00000002) == (2);
        // A missing target id yields -1, which turns off the ancestor lookup in onMeasure().
        targetViewId = a.getResourceId(R.styleable.AspectRatioImageView_targetViewId, -1);
        // Both ratios default to 1, and a pair of 1s also turns off the ancestor limit even when a
        // target id is set.
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
        // The TypedArray must be recycled once all values are read; nothing may read from it after
        // this line.
        a.recycle();
    }

    /**
     * Overrides the default onMeasure() to constrain the 
     * control's size according to constraints placed by
     * its target view and the drawable it holds. 
     *
     * If there is no drawable, or neither KEEP_ASPECT_RATIO
     * nor FIT_INSIDE is set, the generic onMeasure() method
     * is called with the same parameters.
     * 
     * @param   widthMeasureSpec    The measured width dictated
     *                              by the layout.
     * @param   heightMeasureSpec   The measured height dictated
     *                              by the layout.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        // Total horizontal and vertical padding.
        int paddingX = getPaddingLeft() + getPaddingRight();
        int paddingY = getPaddingTop() + getPaddingBottom();
        // These maxima are content sizes with padding taken off, and padding is added back when
        // the final specs are built.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingX;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingY;

        // The ancestor limit applies only when a target id is given and at least one ratio differs
        // from 1.
        if (targetViewId != -1 && (widthRatio != 1 || heightRatio != 1)) {
            View targetView = null;
            ViewParent parentView = getParent();

            // This walks up the parents until one has the target id; the walk ends at the first
            // parent that is not a View, such as the root of the window.
            while ((parentView instanceof View) && (targetView == null)) {
                if (((View)parentView).getId() == targetViewId) {
                    targetView = (View)parentView;
                    break;
                } else {
                    parentView = parentView.getParent();
                }
            }

            if (targetView != null)
            {
                double ratioMaxWidth = 0;
                double ratioMaxHeight = 0;
                ViewGroup.LayoutParams lp = targetView.getLayoutParams();

                if (lp != null) {
                    // An explicit positive layout width wins over the measured width, because
                    // MATCH_PARENT and WRAP_CONTENT are negative. For example, a width of 400 with
                    // a ratio of 0.5 and padding of 20 gives a limit of 180.
                    ratioMaxWidth = (((lp.width > 0) ? lp.width :
                                        targetView.getMeasuredWidth()) *
                                        widthRatio - paddingX);
                    ratioMaxHeight = (((lp.height > 0) ? lp.height :
                                        targetView.getMeasuredHeight()) *
                                        heightRatio - paddingY);
                }

                // If the ratio-based limits are positive, constrain
                // the maxima to the values determined above.
                if (ratioMaxWidth > 0 && maxWidth > ratioMaxWidth)
                    maxWidth = ratioMaxWidth;
                // A limit of zero or less, from a missing layout params or an unmeasured target,
                // leaves the maximum as it is. A limit only ever shrinks the maximum and never
                // enlarges it.
                if (ratioMaxHeight > 0 && maxHeight > ratioMaxHeight)
                    maxHeight = ratioMaxHeight;
            }
        }

        Drawable d = getDrawable();

        if (d != null) {
            if (keepAspectRatio && fitInside) {
                double intrinsicWidth  = d.getIntrinsicWidth();
                double intrinsicHeight = d.getIntrinsicHeight();

                // Drawables with no intrinsic size report -1, so they fall back to the default
                // measurement.
                if (intrinsicWidth > 0 && intrinsicHeight > 0) {
                    double resizeX = maxWidth/intrinsicWidth;
                    // An unspecified height, as in a vertical scroll, sets no limit: the width decides.
                    double resizeY = heightMode == MeasureSpec.UNSPECIFIED ? resizeX : maxHeight/intrinsicHeight;
                    // The smaller scale keeps both sides within the maxima. For example, a 100x50
                    // image in a 300x300 area scales by min(3, 6) = 3, giving 300x150.
                    double resize = Math.min(Math.abs(resizeX), Math.abs(resizeY));

                    super.onMeasure(
                        MeasureSpec.makeMeasureSpec(
                            (int)(resize * intrinsicWidth + 0.5) + paddingX, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(
                            (int)(resize * intrinsicHeight + 0.5) + paddingY, MeasureSpec.EXACTLY)
                    );
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (keepAspectRatio) {
                // Just maintain the Width vs. Height ratio of the
                // drawable object.
                double intrinsicWidth = d.getIntrinsicWidth();

                if (intrinsicWidth > 0) {
                    // The height follows from the width: a 200-wide area and a 100x50 image give a
                    // height of 100. The width spec passes through unchanged.
                    double calculatedHeight = maxWidth *
                        d.getIntrinsicHeight() / intrinsicWidth;

                    super.onMeasure(
                        widthMeasureSpec,
                        MeasureSpec.makeMeasureSpec(
                            (int)(calculatedHeight + 0.5) + paddingY, MeasureSpec.EXACTLY
                        )
                    );
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (fitInside) {
                double intrinsicHeight = d.getIntrinsicHeight();

                if (intrinsicHeight > 0) {
                    // The width follows from the height, and the height spec passes through
                    // unchanged.
                    double calculatedWidth = maxHeight *
                        d.getIntrinsicWidth() / intrinsicHeight;

                    super.onMeasure(
                        MeasureSpec.makeMeasureSpec(
                            (int)(calculatedWidth + 0.5) + paddingX, MeasureSpec.EXACTLY
                        ),
                        heightMeasureSpec 
                    );
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
