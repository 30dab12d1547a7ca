/*
 * onMeasure derives the width from the drawable's aspect ratio and the given height, and
 * getImageScale uses the same height ratio to map between view pixels and bitmap pixels. Touch
 * events pass through a GestureDetector. onDown stores the rect returned by hitTest and redraws,
 * onDraw scales that rect back into view coordinates, and onTouchEvent clears it when the gesture
 * ends.
 */
package tw.com.renberio.scmagazine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Shows the contents strip scaled to the view's height with its aspect kept, so the view is as
 * wide as the scaled strip (it sits in a HorizontalScrollView). Touches are turned into bitmap
 * pixel coordinates: a press asks the listener which area to highlight, and a single tap reports
 * the point.
 */
public class ScaleHeightImageView extends ImageView {

    public interface OnClickImageListener {
        Rect hitTest(int x, int y);
        void onSingleClickImageCoordinate(int x, int y);
    }

    private OnClickImageListener mListener = null;
    /**
     * Kept in bitmap pixels; null whenever nothing is pressed.
     */
    private Rect mHighlightRect = null;
    private final Paint mHighlightPaint = new Paint();
    private final GestureDetector mGestureDetector;

    public ScaleHeightImageView(Context context) {
        this(context, null);
    }

    public ScaleHeightImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // FIT_XY stretches the drawable over the whole view. Because onMeasure keeps the aspect
        // ratio, the stretch is uniform, so one scale serves both axes.
        setScaleType(ScaleType.FIT_XY);
        // An ARGB colour with low alpha, so the strip stays visible under the highlight.
        mHighlightPaint.setColor(0x400000FF);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                if (mListener != null) {
                    mHighlightRect = mListener.hitTest(toImageX(e.getX()), toImageY(e.getY()));
                    invalidate();
                }
                // onDown has to return true, or the detector stops following the gesture and
                // onSingleTapUp never fires.
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (mListener != null) {
                    mListener.onSingleClickImageCoordinate(toImageX(e.getX()), toImageY(e.getY()));
                }
                return true;
            }
        });
    }

    public void setOnClickImageListener(OnClickImageListener listener) {
        mListener = listener;
    }

    /**
     * Example: a drawable 200 px tall in a view 600 px tall gives 3.0, so a touch at view x 300
     * maps to bitmap x 100. The scale is 1.0 before layout or when there is no drawable, which
     * avoids dividing by zero.
     */
    private float getImageScale() {
        Drawable d = getDrawable();
        if (d == null || d.getIntrinsicHeight() <= 0 || getHeight() <= 0) {
            return 1.0f;
        }
        return (float) getHeight() / d.getIntrinsicHeight();
    }

    private int toImageX(float x) {
        // The int cast truncates toward zero.
        return (int) (x / getImageScale());
    }

    private int toImageY(float y) {
        return (int) (y / getImageScale());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = MeasureSpec.getSize(heightMeasureSpec);
        Drawable d = getDrawable();
        if (d == null || d.getIntrinsicHeight() <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        // Width is height times intrinsic width divided by intrinsic height. For example, height
        // 600 with a 4000×200 strip gives 12000. Multiplying before dividing loses less to integer
        // division. The width spec is ignored, so the view takes whatever width the strip needs
        // inside the scroll view.
        setMeasuredDimension(height * d.getIntrinsicWidth() / d.getIntrinsicHeight(), height);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event first, so its callbacks run before the highlight is
        // cleared below.
        boolean handled = mGestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        // Clearing on both UP and CANCEL removes the highlight when the finger lifts and also when
        // a parent such as the scroll view takes over the gesture.
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && mHighlightRect != null) {
            mHighlightRect = null;
            invalidate();
        }
        return handled;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mHighlightRect != null) {
            float scale = getImageScale();
            // The rect is in bitmap pixels, so it is multiplied by the same scale to line up with
            // the stretched image.
            canvas.drawRect(mHighlightRect.left * scale, mHighlightRect.top * scale,
                    mHighlightRect.right * scale, mHighlightRect.bottom * scale, mHighlightPaint);
        }
    }
}
