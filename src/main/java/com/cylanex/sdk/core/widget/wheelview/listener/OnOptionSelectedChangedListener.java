/*
 * Callback that receives three option indices together in one call.
 */
package com.cylanex.sdk.core.widget.wheelview.listener;

public interface OnOptionSelectedChangedListener {
    void onOptionSelectedChanged(int optionOne, int optionTwo, int optionThree);
}
