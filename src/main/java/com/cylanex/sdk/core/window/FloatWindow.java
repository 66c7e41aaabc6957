/*
 * Builds a draggable floating button that sits on an Activity's decor view and is driven by touch
 * events its parent layout forwards back here. create() wraps the content view in a
 * FloatWindowParentLayout, hides it, registers layout, touch and configuration callbacks, and
 * attaches it. setVisible only takes effect after create(), because it returns early while
 * parentLayout is null. A press restores the active alpha. Movement past the touch slop starts a
 * drag that follows the finger. On release the button snaps to the nearest side when sidePattern
 * is 3, and a delayed main-thread task then fades it to the idle alpha. remove() detaches the
 * layout and clears parentLayout.
 */
package com.cylanex.sdk.core.window;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.cylanex.sdk.core.task.TaskControllerImpl;
import com.cylanex.sdk.core.util.LogHelper;
import com.cylanex.sdk.core.window.callback.OnFloatWindowCallback;
import com.cylanex.sdk.core.window.callback.OnFloatWindowTouchEventCallback;

/**
 * 悬浮球：挂在游戏Activity的DecorView上，可拖动，松手后贴边（sidePattern 3），闲置时半透明
 */
public class FloatWindow implements IFloatWindowProvider {
    /**
     * 可拖动，松手后贴到最近的左/右边
     */
    private static final int SIDE_PATTERN_SLIDE = 3;
    /**
     * Milliseconds between the last release, or a show, and switching to the idle alpha.
     */
    private static final long IDLE_DELAY = 2000;

    private final Context context;
    private final View contentView;
    private final int sidePattern;
    private final int gravity;
    private final float activeAlpha;
    private final float idleAlpha;
    /**
     * Pixels the finger must travel from the press point before a move counts as a drag, taken
     * from the system's scaled touch slop for this context.
     */
    private final int touchSlop;
    /**
     * Bound to the main looper, so the idle task runs on the UI thread where the layout's alpha is
     * changed.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set by create() and cleared by remove(). Null means not attached, and the code that can run
     * outside touch handling checks it.
     */
    private FloatWindowParentLayout parentLayout;
    private OnFloatWindowCallback onCallback;
    private OnFloatWindowTouchEventCallback onTouchEventCallback;
    /**
     * True once the current gesture has moved past the touch slop; reset on every press.
     */
    private boolean isDrag;
    /**
     * Raw screen coordinates of the press and the layout's position at that moment. A move places
     * the layout at its press position plus the finger's offset. E.g. a press at raw (100,200)
     * with the layout at (0,50), then the finger at (130,260), puts the layout at (30,110).
     */
    private float downRawX, downRawY, downX, downY;

    /**
     * parentLayout is checked because it may already have been cleared when this task runs.
     */
    private final Runnable idleRunnable = new Runnable() {
        @Override
        public void run() {
            if (parentLayout != null) {
                parentLayout.setAlpha(idleAlpha);
            }
        }
    };

    private FloatWindow(Builder builder) {
        this.context = builder.context;
        this.contentView = builder.contentView;
        this.sidePattern = builder.sidePattern;
        this.gravity = builder.gravity;
        this.activeAlpha = builder.activeAlpha;
        this.idleAlpha = builder.idleAlpha;
        this.touchSlop = ViewConfiguration.get(builder.context).getScaledTouchSlop();
    }

    /**
     * 是否正在拖动（拖动时父布局拦截触摸，内容不响应点击）
     */
    public boolean isDrag() {
        return isDrag;
    }

    @Override
    public IFloatWindowProvider create() {
        // The parent layout hosts the content view and reports its layout, touch and configuration
        // events back to this object.
        final FloatWindowParentLayout layout = new FloatWindowParentLayout(context);
        layout.setWindow(this);
        layout.addView(contentView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        // Starts hidden; only setVisible(true) shows it.
        layout.setVisibility(View.GONE);
        // When the layout reports a change, the position is clamped and snapped first, and then
        // the creation callback receives the layout with a success flag.
        layout.setOnLayoutChangedCallback(new Runnable() {
            @Override
            public void run() {
                settle();
                if (onCallback != null) {
                    onCallback.createdResult(layout, true, "悬浮窗创建成功");
                }
            }
        });
        layout.setOnTouchCallbacks(new FloatWindowParentLayout.OnTouchEventCallback() {
            @Override
            public void onTouch(View v, MotionEvent event) {
                // Drag handling runs before the external listener, so the listener sees isDrag
                // already updated for this event.
                handleTouch(event);
                if (onTouchEventCallback != null) {
                    onTouchEventCallback.onTouchEventChanged(v, event);
                }
            }
        });
        layout.setOnConfigurationChangedCallback(new FloatWindowParentLayout.OnConfigurationChangedCallback() {
            @Override
            public void onChanged(View v, Configuration newConfig) {
                // Posted so settle() runs after the current callback returns and not in the middle
                // of the configuration change.
                v.post(new Runnable() {
                    @Override
                    public void run() {
                        settle();
                    }
                });
            }
        });
        // context must be an Activity or this cast fails. The layout is placed with the builder's
        // gravity, which is top-start by default.
        ViewGroup decorView = (ViewGroup) ((Activity) context).getWindow().getDecorView();
        decorView.addView(layout, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, gravity));
        // Assigned only after attaching; the idle, visibility and remove code treats a non-null
        // value as attached.
        parentLayout = layout;
        return this;
    }

    private void handleTouch(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A new press resets the drag flag, records both start points, cancels any pending
                // fade and restores the active alpha.
                isDrag = false;
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                downX = parentLayout.getX();
                downY = parentLayout.getY();
                handler.removeCallbacks(idleRunnable);
                parentLayout.setAlpha(activeAlpha);
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - downRawX;
                float dy = event.getRawY() - downRawY;
                // A drag starts only once the straight-line distance exceeds the slop. With a slop
                // of 8, an offset of (5,5) is about 7.07 and stays a tap, while (6,6) is about
                // 8.49 and becomes a drag.
                if (!isDrag && Math.hypot(dx, dy) > touchSlop) {
                    isDrag = true;
                }
                if (isDrag) {
                    // Every move is measured from the press-time origin, so the distance covered
                    // before the slop was passed is included too.
                    moveTo(downX + dx, downY + dy);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A tap leaves the position as it is; both taps and drags schedule the idle fade.
                if (isDrag) {
                    settle();
                }
                scheduleIdle();
                break;
            default:
                break;
        }
    }

    /**
     * Clamps the target into the parent's bounds so the whole layout stays inside. maxX and maxY
     * are floored at 0, so a layout larger than its parent sits at 0. E.g. parent width 1080 and
     * layout width 120 give maxX 960, so x 1000 becomes 960 and x -20 becomes 0.
     */
    private void moveTo(float x, float y) {
        View parent = (View) parentLayout.getParent();
        float maxX = Math.max(0, parent.getWidth() - parentLayout.getWidth());
        float maxY = Math.max(0, parent.getHeight() - parentLayout.getHeight());
        parentLayout.setX(Math.max(0, Math.min(x, maxX)));
        parentLayout.setY(Math.max(0, Math.min(y, maxY)));
    }

    /**
     * 限制在屏幕内，贴边模式下靠到最近的一边
     */
    private void settle() {
        // Returns without change before create() or after remove(), since the parent's size is
        // needed.
        if (parentLayout == null || parentLayout.getParent() == null) {
            return;
        }
        float x = parentLayout.getX();
        if (sidePattern == SIDE_PATTERN_SLIDE) {
            int parentWidth = ((View) parentLayout.getParent()).getWidth();
            // Compares the layout's center with the parent's center. At x 300, width 120 and
            // parent 1080, the center is 360, which is below 540, so x becomes 0. At x 700 the
            // center is 760, so x becomes 1080, and moveTo clamps that to 960.
            x = x + parentLayout.getWidth() / 2f < parentWidth / 2f ? 0 : parentWidth;
        }
        // For any other side pattern this only clamps the current position into bounds.
        moveTo(x, parentLayout.getY());
    }

    private void scheduleIdle() {
        // Removing first leaves at most one pending fade and restarts the delay on each call.
        handler.removeCallbacks(idleRunnable);
        handler.postDelayed(idleRunnable, IDLE_DELAY);
    }

    @Override
    public void setVisible(final boolean show) {
        // The work is in a Runnable handed to autoPost, and parentLayout is checked when that
        // Runnable runs.
        TaskControllerImpl.with().autoPost(new Runnable() {
            @Override
            public void run() {
                if (parentLayout == null) {
                    LogHelper.d("悬浮窗未创建");
                    return;
                }
                parentLayout.setVisibility(show ? View.VISIBLE : View.GONE);
                // Both show and hide reset the alpha to active. Showing starts the idle countdown
                // and hiding cancels it.
                parentLayout.setAlpha(activeAlpha);
                if (show) {
                    scheduleIdle();
                } else {
                    handler.removeCallbacks(idleRunnable);
                }
            }
        });
    }

    @Override
    public boolean isShowing() {
        // False before create() and after remove() has cleared the layout.
        return parentLayout != null && parentLayout.getVisibility() == View.VISIBLE;
    }

    @Override
    public void remove() {
        remove(null);
    }

    @Override
    public void remove(final Runnable callback) {
        TaskControllerImpl.with().autoPost(new Runnable() {
            @Override
            public void run() {
                // The pending fade is cancelled before the layout goes. parentLayout is cleared
                // even when it had no parent, and the optional callback runs last.
                handler.removeCallbacks(idleRunnable);
                if (parentLayout != null && parentLayout.getParent() instanceof ViewGroup) {
                    ((ViewGroup) parentLayout.getParent()).removeView(parentLayout);
                }
                parentLayout = null;
                if (callback != null) {
                    callback.run();
                }
            }
        });
    }

    @Override
    public void setOnCallback(OnFloatWindowCallback callback) {
        this.onCallback = callback;
    }

    @Override
    public void setOnTouchEventCallback(OnFloatWindowTouchEventCallback callback) {
        this.onTouchEventCallback = callback;
    }

    /**
     * Defaults are side pattern 3, top-start gravity and both alphas at 1.0, so there is no
     * visible fade unless setAlpha is called.
     */
    public static class Builder {
        private final Context context;
        private View contentView;
        private int sidePattern = SIDE_PATTERN_SLIDE;
        private int gravity = Gravity.TOP | Gravity.START;
        private float activeAlpha = 1.0f;
        private float idleAlpha = 1.0f;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setContentView(View contentView) {
            this.contentView = contentView;
            return this;
        }

        public Builder setSidePattern(int sidePattern) {
            this.sidePattern = sidePattern;
            return this;
        }

        public Builder setGravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        /**
         * The first value applies while touched or just shown; the second applies after the idle
         * delay.
         */
        public Builder setAlpha(float activeAlpha, float idleAlpha) {
            this.activeAlpha = activeAlpha;
            this.idleAlpha = idleAlpha;
            return this;
        }

        public FloatWindow build() {
            return new FloatWindow(this);
        }
    }
}
