/*
 * Sizes an image view from its drawable's intrinsic aspect ratio during measurement. Flags read at
 * construction choose whether the height, the width or both are derived. onMeasure first takes the
 * space inside the padding and can shrink it to a fraction of a named ancestor's size. It then
 * hands EXACTLY specs built from that space and the drawable's proportions to ImageView's own
 * measurement. With no drawable, no flag, or a non-positive intrinsic dimension, the incoming
 * specs pass through unchanged.
 */
package com.galtenia.rotilaousku.anak.terbaru;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * This class overrides onMeasure() to adjust the width and/or height of the image view
 * to constrain the aspect ratio of the image.
 */
public class AspectRatioImageView extends ImageView {
    private final boolean adjustHeight;
    private final boolean adjustWidth;
    private final int parentViewId;
    private final double parentWidthRatio;
    private final double parentHeightRatio;


    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // adjust is a bit mask: bit 1 asks for height adjustment and bit 2 for width, so 3 sets
        // both fields and the default 0 sets neither.
        adjustHeight = (attributes.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
        adjustWidth = (attributes.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
        // With no ancestor id given, the ancestor-based limit below is skipped.
        parentViewId = attributes.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
        // Both ratios default to 1.0, and onMeasure applies the ancestor limit only when one of
        // them differs from 1.0.
        parentWidthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_parentWidthRatio, 1.0f);
        parentHeightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_parentHeightRatio, 1.0f);
        attributes.recycle();
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();

        // The spec size is used whatever its mode, so these start as the incoming size minus
        // padding.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

        if (parentViewId != View.NO_ID && (parentWidthRatio != 1.0 || parentHeightRatio != 1.0)) {
            // Walks up the parent chain until the view with the given id is found; if none
            // matches, the loop ends at a null parent and the limits stay unchanged.
            View v = (View)getParent();
            while (v != null) {
                if (v.getId() == parentViewId) {
                    // check layout params and take measured width only if width is not set to a value
                    ViewGroup.LayoutParams layoutParams = v.getLayoutParams();

                    if (layoutParams != null) {
                        // A positive layout width is a fixed pixel size and is used directly;
                        // MATCH_PARENT and WRAP_CONTENT are negative, so the ancestor's last
                        // measured width is used instead. Example: width 400, ratio 0.5, padding
                        // 20 gives 180.
                        double parentWidth = layoutParams.width > 0 ? layoutParams.width * parentWidthRatio - horizontalPadding :
                                v.getMeasuredWidth() * parentWidthRatio - horizontalPadding;
                        double parentHeight = layoutParams.height > 0 ? layoutParams.height * parentHeightRatio - verticalPadding :
                                v.getMeasuredHeight() * parentHeightRatio - verticalPadding;
                        // An ancestor limit can only shrink the available size, and only when it
                        // is positive.
                        maxWidth = (parentWidth > 0 && maxWidth > parentWidth) ? parentWidth : maxWidth;
                        maxHeight = (parentHeight > 0 && maxHeight > parentHeight) ? parentHeight : maxHeight;
                    }
                    break;
                }
                v = (View)v.getParent();
            }
        }

        Drawable d = getDrawable();

        if (d != null) {
            if (adjustHeight && adjustWidth) {
                double w = d.getIntrinsicWidth();
                double h = d.getIntrinsicHeight();

                if (w > 0 && h > 0) {
                    // The smaller scale fits both dimensions. Example: a 200x100 drawable in
                    // 300x300 gives scales 1.5 and 3, so ratio 1.5 and 300x150 content plus
                    // padding.
                    double scaleWidth = Math.abs(maxWidth / w);
                    double scaleHeight = Math.abs(maxHeight / h);
                    double ratio = Math.min(scaleWidth, scaleHeight);

                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)(ratio * w + 0.5) + horizontalPadding, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int)(ratio * h + 0.5) + verticalPadding, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustHeight) {
                double w = d.getIntrinsicWidth();

                if (w > 0) {
                    // Height follows the available width: a 200x100 drawable with maxWidth 300
                    // gets height 150 plus vertical padding (the +0.5 rounds), and the width spec
                    // is passed on unchanged.
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)(maxWidth * d.getIntrinsicHeight() / w + 0.5) + verticalPadding, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustWidth) {
                double h = d.getIntrinsicHeight();

                if (h > 0) {
                    // Width follows the available height: with maxHeight 100, a 200x100 drawable
                    // gets width 200 plus horizontal padding.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)(d.getIntrinsicWidth() * maxHeight / h + 0.5) + horizontalPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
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
