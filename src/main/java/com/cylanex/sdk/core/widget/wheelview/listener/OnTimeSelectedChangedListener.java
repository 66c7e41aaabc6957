/*
 * Callback that receives the selected time as one string.
 */
package com.cylanex.sdk.core.widget.wheelview.listener;

public interface OnTimeSelectedChangedListener {
    void onTimeSelectedChanged(String time);
}
