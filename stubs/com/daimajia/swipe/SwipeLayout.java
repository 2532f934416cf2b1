// Stand-in for AndroidSwipeLayout's SwipeLayout (com.daimajia.swipe): a row whose top (last) child slides left
// to show the bottom (first) child, by a drag or by open()/close().
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SwipeLayout extends FrameLayout {

    public enum Status {
        Open, Close, Middle
    }

    /**
     * The library's SwipeListener also declares onStartOpen, onStartClose, onUpdate and
     * onHandRelease; this stub keeps only onOpen and onClose.
     */
    public interface SwipeListener {
        void onOpen(SwipeLayout layout);

        void onClose(SwipeLayout layout);
    }

    public interface DoubleClickListener {
        void onDoubleClick(SwipeLayout layout, boolean surface);
    }

    private final List<SwipeListener> swipeListeners = new ArrayList<SwipeListener>();
    private DoubleClickListener doubleClickListener;
    private final GestureDetector gestureDetector;
    private final int touchSlop;
    private float downX;
    private float downTranslation;
    private boolean dragging;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (doubleClickListener != null) {
                    View surface = getSurfaceView();
                    boolean onSurface = surface != null && e.getX() < surface.getRight() + surface.getTranslationX();
                    doubleClickListener.onDoubleClick(SwipeLayout.this, onSurface);
                }
                return true;
            }
        });
    }

    public void addSwipeListener(SwipeListener listener) {
        swipeListeners.add(listener);
    }

    public void setOnDoubleClickListener(DoubleClickListener listener) {
        doubleClickListener = listener;
    }

    public View getSurfaceView() {
        return getChildCount() == 0 ? null : getChildAt(getChildCount() - 1);
    }

    public View getBottomView() {
        return getChildCount() < 2 ? null : getChildAt(0);
    }

    private int openDistance() {
        View bottom = getBottomView();
        return bottom == null ? 0 : bottom.getWidth();
    }

    public Status getOpenStatus() {
        View surface = getSurfaceView();
        float offset = surface == null ? 0 : -surface.getTranslationX();
        if (offset <= 0) {
            return Status.Close;
        }
        return offset >= openDistance() ? Status.Open : Status.Middle;
    }

    /**
     * The offset is set at once with no animation, unlike the library, whose open() and close()
     * slide smoothly by default.
     */
    public void open() {
        moveTo(openDistance());
        for (SwipeListener l : new ArrayList<SwipeListener>(swipeListeners)) {
            l.onOpen(this);
        }
    }

    public void close() {
        moveTo(0);
        for (SwipeListener l : new ArrayList<SwipeListener>(swipeListeners)) {
            l.onClose(this);
        }
    }

    private void moveTo(float offset) {
        View surface = getSurfaceView();
        if (surface != null) {
            surface.setTranslationX(-Math.max(0, Math.min(offset, openDistance())));
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        gestureDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            downX = ev.getX();
            View surface = getSurfaceView();
            downTranslation = surface == null ? 0 : surface.getTranslationX();
            dragging = false;
            break;
        case MotionEvent.ACTION_MOVE:
            if (Math.abs(ev.getX() - downX) > touchSlop) {
                dragging = true;
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            break;
        default:
            break;
        }
        return dragging;
    }

    /**
     * Only a leftward drag that reveals the first child is handled here, whereas the library lets
     * the bottom view sit on any of the four edges.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            downX = ev.getX();
            View surface = getSurfaceView();
            downTranslation = surface == null ? 0 : surface.getTranslationX();
            return true;
        case MotionEvent.ACTION_MOVE:
            dragging = dragging || Math.abs(ev.getX() - downX) > touchSlop;
            if (dragging) {
                moveTo(-(downTranslation + ev.getX() - downX));
            }
            return true;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (dragging) {
                dragging = false;
                View s = getSurfaceView();
                // The stub settles by position alone, opening once the drag passes half the bottom
                // view's width; the library also opens or closes on a fast fling.
                if (s != null && -s.getTranslationX() > openDistance() / 2f) {
                    open();
                } else {
                    close();
                }
            }
            return true;
        default:
            return super.onTouchEvent(ev);
        }
    }
}
