/*
 * Slide-to-confirm control: a centered label fills the bar, and a colored "Slide" thumb starts at
 * the left edge. Touches that begin on the thumb drag it right, kept within the bar. Releasing it
 * at the far end calls the listener with true, and the thumb animates back to the start after
 * every release or cancel.
 */
package dsv.microtransportDelivery.viewer;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import dsv.microtransportDelivery.R;

public class SwipeButton extends FrameLayout {

    private TextView mThumb;
    private OnStateChangeListener mListener;
    private float mDownX;

    public SwipeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Reads android:text from the layout for the label.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
        CharSequence text = a.getText(0);
        a.recycle();
        // 16 dp in pixels, for example 48 px at density 3.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        setBackgroundColor(Color.LTGRAY);

        TextView label = new TextView(context);
        label.setText(text);
        label.setTextColor(Color.BLACK);
        label.setTextSize(16);
        label.setGravity(Gravity.CENTER);
        label.setPadding(padding, padding, padding, padding);
        addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        mThumb = new TextView(context);
        mThumb.setText("Slide");
        mThumb.setTextColor(Color.WHITE);
        mThumb.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimary));
        mThumb.setGravity(Gravity.CENTER);
        mThumb.setPadding(padding, 0, padding, 0);
        addView(mThumb, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public void setOnStateChangeListener(OnStateChangeListener listener) {
        mListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // only a touch on the thumb starts a slide
                if (event.getX() > mThumb.getRight())
                    return false;
                // Stores where the finger landed, so the thumb moves by the finger's distance from
                // that point instead of jumping under the finger.
                mDownX = event.getX();
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                // Example: with a 600 px bar and a 120 px thumb, touching down at 50 and moving to
                // 700 gives 650, clamped to 480; moving to 20 gives -30, clamped to 0.
                mThumb.setTranslationX(Math.max(0, Math.min(event.getX() - mDownX, getWidth() - mThumb.getWidth())));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture never confirms; only a lift with the thumb at the far end
                // does. A listener must be set before the first full slide, because it is called
                // without a null check.
                boolean atEnd = event.getAction() == MotionEvent.ACTION_UP
                        && mThumb.getTranslationX() >= getWidth() - mThumb.getWidth();
                mThumb.animate().translationX(0).setDuration(200);
                if (atEnd)
                    mListener.onStateChange(true);
                return true;
        }
        return false;
    }
}
