/*
 * Sizes an image view from its drawable's intrinsic aspect ratio, optionally capped by a fraction
 * of a chosen ancestor's size. The constructor reads the flags, ancestor id and ratios once;
 * onMeasure takes the content space from the measure specs minus padding, lowers it against the
 * ancestor when one is configured and found, then passes exact specs to ImageView's measuring. A
 * missing drawable or unusable intrinsic size falls back to plain ImageView measuring.
 */
package com.car.insurance.music.queen;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    /**
     * Set from bit 0x01 of the integer attribute at styleable index 0; bit 0x02 of that same value
     * sets matchHeight, so a value of 3 turns on both.
     */
    private final boolean matchWidth;
    private final boolean matchHeight;
    /**
     * Id of the ancestor to size against, or -1 when the attribute is absent, which disables the
     * ancestor cap.
     */
    private final int parentId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Attributes are read by styleable index: 0 holds the match flags, 1 the height ratio, 2
        // the ancestor id and 3 the width ratio; recycle must follow the last read.
        final TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        this.matchWidth = (ta.getInt(0, 0) & 0x01) == 0x01;
        this.matchHeight = (ta.getInt(0, 0) & 0x02) == 0x02;
        this.parentId = ta.getResourceId(2, -1);
        this.widthRatio = ta.getFloat(3, 1.0f);
        this.heightRatio = ta.getFloat(1, 1.0f);
        ta.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        final int paddingX = getPaddingLeft() + getPaddingRight();
        final int paddingY = getPaddingTop() + getPaddingBottom();
        double widthMax = MeasureSpec.getSize(widthMeasureSpec) - paddingX;
        double heightMax = MeasureSpec.getSize(heightMeasureSpec) - paddingY;

        // When both ratios stay at 1.0 the ancestor is never looked up, even if an id is set.
        if (parentId != -1 && (widthRatio != 1.0f || heightRatio != 1.0f)) {
            // Walk up the view ancestors until the one with the configured id is found.
            ViewParent viewParent = getParent();
            View parent = viewParent instanceof View ? (View) viewParent : null;
            while (parent != null) {
                if (parent.getId() == parentId) {
                    break;
                }
                viewParent = parent.getParent();
                parent = viewParent instanceof View ? (View) viewParent : null;
            }
            if (parent != null) {
                ViewGroup.LayoutParams lp = parent.getLayoutParams();
                if (lp != null) {
                    double parentWidthBasedRatio, parentHeightBasedRatio;
                    // A positive layout width is a fixed size; MATCH_PARENT and WRAP_CONTENT are
                    // negative, so those use the ancestor's last measured width instead.
                    if (lp.width > 0) {
                        parentWidthBasedRatio = ((double)lp.width) * widthRatio - (double)paddingX;
                    }
                    else {
                        parentWidthBasedRatio = ((double)parent.getMeasuredWidth()) * widthRatio - (double)paddingX;
                    }
                    if (lp.height > 0) {
                        parentHeightBasedRatio = ((double)lp.height) * heightRatio - (double)paddingY;
                    }
                    else {
                        parentHeightBasedRatio = ((double)parent.getMeasuredHeight()) * heightRatio - (double)paddingY;
                    }

                    // The cap only lowers the limits and is ignored when not positive. Example:
                    // ancestor width 400, widthRatio 0.5 and paddingX 20 give 180, so a spec width
                    // of 500 (widthMax 480) drops to 180.
                    if (parentWidthBasedRatio > 0 && widthMax > parentWidthBasedRatio) {
                        widthMax = parentWidthBasedRatio;
                    }
                    if (parentHeightBasedRatio > 0 && heightMax > parentHeightBasedRatio) {
                        heightMax = parentHeightBasedRatio;
                    }
                }
            }
        }

        final Drawable drawable = getDrawable();
        if (drawable != null) {
            if (this.matchWidth && this.matchHeight) {
                final double originalWidth = (double)drawable.getIntrinsicWidth();
                final double originalHeight = (double)drawable.getIntrinsicHeight();

                if (originalWidth <= 0 || originalHeight <= 0) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }

                // Compute scaled width and height, and stick with the
                // smaller ratio.
                final double widthRatio = widthMax / originalWidth;
                final double heightRatio = heightMax / originalHeight;
                final double scaleRatio = Math.min(Math.abs(widthRatio), Math.abs(heightRatio));

                super.onMeasure(
                        MeasureSpec.makeMeasureSpec((int)(scaleRatio * originalWidth + 0.5) + paddingX, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec((int)(scaleRatio * originalHeight + 0.5) + paddingY, MeasureSpec.EXACTLY));
            }
            else if (this.matchWidth) {
                final double originalWidth = (double)drawable.getIntrinsicWidth();
                if (originalWidth <= 0) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }

                final double originalHeight = (double)drawable.getIntrinsicHeight();
                // Keeps the width spec and derives the height: widthMax 300 with a 200x100
                // drawable gives 300*100/200 = 150, plus vertical padding.
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)((widthMax * originalHeight / originalWidth) + 0.5) + paddingY, MeasureSpec.EXACTLY));
            }
            else if (this.matchHeight) {
                final double originalHeight = (double)drawable.getIntrinsicHeight();
                if (originalHeight <= 0) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }

                final double originalWidth = (double)drawable.getIntrinsicWidth();
                // Mirror of the width-only case: the height spec is kept and the width comes from
                // heightMax times the drawable's width-to-height ratio.
                super.onMeasure(MeasureSpec.makeMeasureSpec((int)((heightMax * originalWidth / originalHeight) + 0.5) + paddingX, MeasureSpec.EXACTLY), heightMeasureSpec);
            }
            else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
        else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
