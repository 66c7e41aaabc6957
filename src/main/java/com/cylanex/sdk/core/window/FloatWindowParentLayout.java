/*
 * A FrameLayout that acts as the root view of a floating window and passes its layout, touch and
 * configuration events to callbacks set from outside. The first layout pass runs a one-shot layout
 * callback. Each touch event goes to the touch callback before normal dispatch. While the attached
 * FloatWindow reports isDrag(), the layout intercepts and consumes the gesture, so child views do
 * not get it. Without a window, touch handling falls back to FrameLayout's defaults.
 */
package com.cylanex.sdk.core.window;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class FloatWindowParentLayout extends FrameLayout {
    private FloatWindow window;
    /**
     * Stays false until the layout callback has actually run, so the callback fires at most once.
     */
    private boolean isCreated;
    private Runnable onLayoutChangedCallback;
    private OnTouchEventCallback onTouchEventCallback;
    private OnConfigurationChangedCallback onConfigurationChangedCallback;

    public FloatWindowParentLayout(Context context) {
        this(context, null);
    }

    public FloatWindowParentLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FloatWindowParentLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public FloatWindowParentLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public FloatWindowParentLayout setWindow(FloatWindow window) {
        this.window = window;
        invalidate();
        return this;
    }

    public void setOnLayoutChangedCallback(Runnable callback) {
        this.onLayoutChangedCallback = callback;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // If no callback is set at the first layout, isCreated stays false. A callback set later
        // then runs on the next layout pass.
        if (!isCreated && onLayoutChangedCallback != null) {
            onLayoutChangedCallback.run();
            isCreated = true;
        }
    }

    public void setOnTouchCallbacks(OnTouchEventCallback callbacks) {
        this.onTouchEventCallback = callbacks;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The callback sees every event that reaches this layout, even events that end up passed
        // on to children.
        if (ev != null && onTouchEventCallback != null) onTouchEventCallback.onTouch(this, ev);
        // Returning true while dragging takes the rest of the gesture away from the children, so
        // the window can be moved without children reacting.
        return window != null ? window.isDrag() : super.onInterceptTouchEvent(ev);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event != null && onTouchEventCallback != null) onTouchEventCallback.onTouch(this, event);
        // Events are consumed only while dragging; otherwise the result depends on whether a
        // window is attached.
        return window != null ? window.isDrag() : super.onTouchEvent(event);
    }

    public void setOnConfigurationChangedCallback(OnConfigurationChangedCallback onConfigurationChangedCallback) {
        this.onConfigurationChangedCallback = onConfigurationChangedCallback;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        // Passes this view and the new configuration to the callback; nothing else happens here.
        if (this.onConfigurationChangedCallback != null) {
            this.onConfigurationChangedCallback.onChanged(this, newConfig);
        }
    }


    public interface OnTouchEventCallback {
        void onTouch(View v, MotionEvent event);
    }

    public interface OnConfigurationChangedCallback {
        void onChanged(View v, Configuration newConfig);
    }
}
