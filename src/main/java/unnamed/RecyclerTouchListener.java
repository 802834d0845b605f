/*
 * Feeds every touch that reaches the RecyclerView to a GestureDetector and reports a tap or long
 * press on the row under the finger, with its adapter position, to the ClickListener.
 */
package unnamed;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

// Turns taps and long presses on a RecyclerView's rows into the listener's calls.
public class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {
    private final GestureDetector detector;

    public RecyclerTouchListener(Context context, RecyclerView list, MessageAdapter.ClickListener listener) {
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // A touch between rows finds no child and is dropped; a row being removed can
                // report RecyclerView.NO_POSITION, which is passed on as it is.
                View child = list.findChildViewUnder(e.getX(), e.getY());
                if (child != null) {
                    listener.onClick(child, list.getChildAdapterPosition(child));
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                View child = list.findChildViewUnder(e.getX(), e.getY());
                if (child != null) {
                    listener.onLongClick(child, list.getChildAdapterPosition(child));
                }
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        // Returning false never takes over the gesture, so scrolling and the rows' own clicks keep
        // working while the detector only observes.
        detector.onTouchEvent(e);
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
