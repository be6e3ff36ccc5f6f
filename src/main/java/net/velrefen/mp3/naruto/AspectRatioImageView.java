/*
 * An ImageView that sizes itself to keep its drawable's own proportions. The constructor reads the
 * XML attributes once. onMeasure removes padding from the offered size and may cap it by a
 * fraction of a chosen ancestor's size. It then turns one or both sides into EXACTLY specs scaled
 * from the drawable's intrinsic size and hands them to ImageView's own measuring. With no
 * drawable, no fit flag or a non-positive intrinsic size, it measures like a plain ImageView.
 */
package net.velrefen.mp3.naruto;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    private final boolean fitWidthFlag;
    private final boolean fitHeightFlag;
    /**
     * Each ratio is the fraction of the reference view's size to use, and both default to 1.0. The
     * ancestor cap runs only when at least one ratio differs from 1.0.
     */
    private final double ratioWidth, ratioHeight;
    private final int referenceViewId;

    public AspectRatioImageView (Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public AspectRatioImageView (Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        // Attributes missing from the XML fall back to the defaults given below. The TypedArray
        // has to be recycled once it has been read.
        TypedArray a = context.obtainStyledAttributes (attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // Bit 1 of fitFlags turns on width fitting and bit 2 turns on height fitting. A value of 3
        // sets both.
        fitWidthFlag = (a.getInt (R.styleable.AspectRatioImageView_fitFlags, 0) & 1) == 1;
        fitHeightFlag = (a.getInt (R.styleable.AspectRatioImageView_fitFlags, 0) & 2) == 2;
        // NO_ID means no reference ancestor, and the cap in onMeasure is then skipped.
        referenceViewId = a.getResourceId (R.styleable.AspectRatioImageView_referenceViewId, View.NO_ID);
        ratioWidth = a.getFloat (R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        ratioHeight = a.getFloat (R.styleable.AspectRatioImageView_heightRatio, 1.0f);

        a.recycle();
    }

    @Override
    protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec)
    {
        int widthMode = MeasureSpec.getMode (widthMeasureSpec);
        int heightMode = MeasureSpec.getMode (heightMeasureSpec);
        int widthSize = MeasureSpec.getSize (widthMeasureSpec);
        int heightSize = MeasureSpec.getSize (heightMeasureSpec);

        int paddingWidth = getPaddingLeft () + getPaddingRight ();
        int paddingHeight = getPaddingTop () + getPaddingBottom ();

        // These are content sizes with padding removed, taken from the spec size whatever its
        // mode.
        double adjustedWidth = MeasureSpec.getSize (widthMeasureSpec) - paddingWidth;
        double adjustedHeight = MeasureSpec.getSize (heightMeasureSpec) - paddingHeight;

        // Limit the available size to a fraction of the nearest ancestor with the reference id
        if (referenceViewId != View.NO_ID && (ratioWidth != 1.0 || ratioHeight != 1.0)) {
            View referenceView = null;
            ViewGroup.LayoutParams lp;

            // This walks up the tree and stops at the first ancestor whose id matches, or at the
            // root, whose parent is not a View.
            for (ViewParent parentView = getParent(); parentView instanceof View && referenceView == null; parentView = parentView.getParent()) {
                if (((View) parentView).getId () == referenceViewId)
                    referenceView = (View) parentView;
            }

            double referenceViewWidth = -1;
            double referenceViewHeight = -1;

            if (referenceView != null) {
                lp = referenceView.getLayoutParams ();

                if (lp != null) {
                    // A fixed positive layout size is used directly. MATCH_PARENT and WRAP_CONTENT
                    // are negative, so the last measured size is used instead. Example: lp.width
                    // 400, ratioWidth 0.5 and padding 20 give 400*0.5-20 = 180.
                    referenceViewWidth = ((lp.width > 0) ? lp.width : referenceView.getMeasuredWidth()) * ratioWidth - paddingWidth;
                    referenceViewHeight = ((lp.height > 0) ? lp.height : referenceView.getMeasuredHeight()) * ratioHeight - paddingHeight;

                    // The cap only shrinks the size and never grows it. A non-positive result, as
                    // from an ancestor not yet measured, leaves the size unchanged.
                    if (referenceViewWidth > 0 && adjustedWidth > referenceViewWidth)
                        adjustedWidth = referenceViewWidth;

                    if (referenceViewHeight > 0 && adjustedHeight > referenceViewHeight)
                        adjustedHeight = referenceViewHeight;
                }
            }
        }

        Drawable d = getDrawable ();
        if (d != null) {
            // With both flags, one uniform scale fits the drawable inside both bounds. Example:
            // 300x300 available and a 200x100 drawable give dw 1.5 and dh 3, so dd is 1.5 and the
            // result is 300x150.
            if (fitWidthFlag && fitHeightFlag) {
                double iw = d.getIntrinsicWidth ();
                double ih = d.getIntrinsicHeight ();

                if (iw <= 0 || ih <= 0)
                    super.onMeasure (widthMeasureSpec, heightMeasureSpec);
                else {
                    double dw = Math.abs (adjustedWidth / iw);
                    double dh = Math.abs (adjustedHeight / ih);
                    double dd = Math.min (dw, dh);

                    // Adding 0.5 before the int cast rounds to the nearest pixel. Padding is added
                    // back because spec sizes include it.
                    super.onMeasure (MeasureSpec.makeMeasureSpec ((int) (iw * dd + 0.5) + paddingWidth, MeasureSpec.EXACTLY),
                                     MeasureSpec.makeMeasureSpec ((int) (ih * dd + 0.5) + paddingHeight, MeasureSpec.EXACTLY));
                }

                return;
            }

            if (fitWidthFlag) {
                double iw = d.getIntrinsicWidth ();
                double ih = d.getIntrinsicHeight ();

                if (iw <= 0 || ih <= 0)
                    super.onMeasure (widthMeasureSpec, heightMeasureSpec);
                else
                    super.onMeasure (widthMeasureSpec, MeasureSpec.makeMeasureSpec ((int) (adjustedWidth * ih / iw + 0.5) + paddingHeight, MeasureSpec.EXACTLY));

                return;
            }

            if (fitHeightFlag) {
                double iw = d.getIntrinsicWidth ();
                double ih = d.getIntrinsicHeight ();

                if (iw <= 0 || ih <= 0)
                    super.onMeasure (widthMeasureSpec, heightMeasureSpec);
                else
                    super.onMeasure (MeasureSpec.makeMeasureSpec ((int) (adjustedHeight * iw / ih + 0.5) + paddingWidth, MeasureSpec.EXACTLY), heightMeasureSpec);

                return;
            }
        }

        // This is reached when there is no drawable or neither fit flag is set.
        super.onMeasure (widthMeasureSpec, heightMeasureSpec);
    }
}
