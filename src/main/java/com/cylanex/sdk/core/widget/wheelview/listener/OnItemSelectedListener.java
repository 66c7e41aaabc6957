/*
 * Callback that receives the index of a selected wheel item.
 */
package com.cylanex.sdk.core.widget.wheelview.listener;

public interface OnItemSelectedListener {
    void onItemSelected(int index);
}
