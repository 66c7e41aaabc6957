/*
 * Lets a wheel item supply its own row text in place of String.valueOf.
 */
package com.cylanex.sdk.core.widget.wheelview;

/**
 * 滚轮条目显示的文字
 */
public interface IWheelViewItemCallback {
    String createWheelPreviewText();
}
