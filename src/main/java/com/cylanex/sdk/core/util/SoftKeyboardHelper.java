/*
 * Hides or shows the soft keyboard for a view through InputMethodManager; showing waits until the
 * view has focus and then requests the keyboard after a delay, 100 ms by default.
 */
package com.cylanex.sdk.core.util;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class SoftKeyboardHelper {

    private final static float KEYBOARD_VISIBLE_THRESHOLD_DP = 100F;

    public static void hideSoftInput(View editText) {
        // Focus is cleared before hiding so that the view does not immediately ask for the
        // keyboard again, and the window token identifies whose input to hide.
        editText.clearFocus();
        InputMethodManager manager = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    public static void showSoftInput(final View editText) {
        showSoftInput(editText,100L);
    }

    public static void showSoftInput(final View editText, long delayMillis) {
        // If the view cannot take focus, nothing is posted and the keyboard is not shown; the
        // delay lets the window settle before SHOW_IMPLICIT is sent.
        if (editText.requestFocus()) {
            editText.postDelayed(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager manager = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    manager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                }
            }, delayMillis);
        }
    }

}
