/*
 * Sizes an ImageView during measurement so that its drawable keeps its intrinsic aspect ratio. The
 * constructor reads the styled attributes once into final fields: which dimension to derive, an
 * optional ancestor id, and width and height fractions of that ancestor. onMeasure takes the space
 * the parent offers minus padding, and may shrink it to a fraction of the named ancestor's size.
 * It then passes an EXACTLY spec for the derived dimension, or for both, to the ImageView
 * measuring. When there is no drawable, no usable intrinsic size or no adjust flag, the parent's
 * specs pass through unchanged.
 */
package com.calrovio.dragonballheroesringtones;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    private final boolean adjustHeight;
    /**
     * Id of an ancestor whose size caps the available space; -1 means no cap.
     */
    private final int ratioViewId;
    /**
     * Fraction of the ancestor's width that this view may use; if both ratios are 1.0, the
     * ancestor cap is skipped even when an id is set.
     */
    private final double widthRatio;
    private final double heightRatio;
    private final boolean adjustWidth;

    public AspectRatioImageView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        // Reads the view's styled attributes; the TypedArray must be recycled once all values are
        // read, as done below.
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // bit 1: adjust the width, bit 2: adjust the height
        final int adjustStrategy = a.getInt(R.styleable.AspectRatioImageView_adjust, 0);
        // The adjust value 3 sets both flags and 0 sets neither; with only bit 1 set, onMeasure
        // keeps the offered width and derives the height, and with only bit 2 set it does the
        // reverse.
        this.adjustWidth = (adjustStrategy & 1) == 1;
        this.adjustHeight = (adjustStrategy & 2) == 2;

        this.ratioViewId = a.getResourceId(R.styleable.AspectRatioImageView_ratioViewId, -1);
        this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);

        a.recycle();

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        @SuppressWarnings("unused")
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        @SuppressWarnings("unused")
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int horizontalPadding = this.getPaddingLeft() + this.getPaddingRight();
        int verticalPadding = this.getPaddingTop() + this.getPaddingBottom();

        // Content size offered by the parent; under an UNSPECIFIED spec this can be 0, and it can
        // go negative when the padding is larger.
        double viewWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double viewHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

        if (this.ratioViewId != -1 && (this.widthRatio != 1.0 || this.heightRatio != 1.0)) {
            ViewParent parent = this.getParent();
            // Walks up the parents until one has the configured id; the loop stops without a cap
            // if it reaches a parent that is not a View.
            while (parent instanceof View) {
                View view = (View) parent;
                if (view.getId() == this.ratioViewId) {
                    ViewGroup.LayoutParams lp = view.getLayoutParams();
                    if (lp != null) {
                        // Uses the ancestor's fixed layout width when positive, otherwise its last
                        // measured width; e.g. lp.width 400, widthRatio 0.5, padding 20 gives
                        // maxWidth 180.
                        double maxWidth = ((lp.width > 0 ? lp.width : view.getMeasuredWidth()) * this.widthRatio) - horizontalPadding;
                        double maxHeight = ((lp.height > 0 ? lp.height : view.getMeasuredHeight()) * this.heightRatio) - verticalPadding;
                        // The cap only shrinks the offered space, and a non-positive cap is
                        // ignored.
                        if (maxWidth > 0 && viewWidth > maxWidth) {
                            viewWidth = maxWidth;
                        }
                        if (maxHeight > 0 && viewHeight > maxHeight) {
                            viewHeight = maxHeight;
                        }
                    }
                    break;
                } else {
                    parent = parent.getParent();
                }
            }
        }

        Drawable d = this.getDrawable();

        if (d != null) {
            // Fits the drawable inside the box at the smaller scale; e.g. a 300x300 box and a
            // 200x100 drawable give scales 1.5 and 3, so 1.5 is used and the view measures 300x150
            // plus padding.
            if (this.adjustWidth && this.adjustHeight) {
                double actualWidth = d.getIntrinsicWidth();
                double actualHeight = d.getIntrinsicHeight();
                // Drawables without an intrinsic size report -1, so they fall back to the default
                // measuring.
                if (actualWidth > 0 && actualHeight > 0) {
                    double widthRatio = Math.abs(viewWidth / actualWidth);
                    double heightRatio = Math.abs(viewHeight / actualHeight);
                    double ratio = Math.min(widthRatio, heightRatio);
                    // Adding 0.5 before the int cast rounds positive results to the nearest pixel.
                    widthSize = horizontalPadding + (int) (0.5 + (actualWidth * ratio));
                    heightSize = verticalPadding + (int) (0.5 + (actualHeight * ratio));
                    super.onMeasure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (this.adjustWidth) {
                double actualWidth = d.getIntrinsicWidth();
                if (actualWidth > 0) {
                    double actualHeight = d.getIntrinsicHeight();
                    // The width spec passes through and the height becomes exact; e.g. viewWidth
                    // 300 with a 200x100 drawable gives 150 plus vertical padding.
                    heightSize = verticalPadding + (int) (0.5 + (viewWidth * actualHeight / actualWidth));
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (this.adjustHeight) {
                double actualHeight = d.getIntrinsicHeight();
                if (actualHeight > 0) {
                    double actualWidth = d.getIntrinsicWidth();
                    // Mirror of the width case: the height spec passes through and the width is
                    // derived as viewHeight times intrinsic width over intrinsic height.
                    widthSize = horizontalPadding + (int) (0.5 + (viewHeight * actualWidth / actualHeight));
                    super.onMeasure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY), heightMeasureSpec);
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
