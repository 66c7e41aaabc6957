/*
 * Maps ticket states (unused, used, expired) to the integer codes 1, 2 and 3 held in mode.
 */
package com.cylanex.sdk.ui.data.model;

public enum TicketType {
    /**
     * 未使用
     */
    UNUSED(1),
    /**
     * 已使用
     */
    USED(2),
    /**
     * 已过期
     */
    EXPIRED(3);

    public final int mode;

    TicketType(int mode) {
        this.mode = mode;
    }
}
