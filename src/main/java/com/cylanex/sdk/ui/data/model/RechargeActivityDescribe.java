/*
 * Immutable value for one line of a recharge promotion description, built through static factories
 * that default whatever part the caller does not supply.
 */
package com.cylanex.sdk.ui.data.model;

/**
 * 优惠活动描述实体
 */
public class RechargeActivityDescribe {

    private final int index;
    private final String title;
    private final String content;
    private final boolean type;

    /**
     * A heading-only line gets index -1, empty content and flag false.
     */
    public static RechargeActivityDescribe create(String title) {
        return create(-1, title, "", false);
    }

    /**
     * A numbered content line gets an empty title and flag false.
     */
    public static RechargeActivityDescribe create(int index, String content) {
        return create(index, "", content, false);
    }

    /**
     * Every factory ends here. Fields are final, so an entry never changes after it is created.
     */
    public static RechargeActivityDescribe create(int index, String title, String content, boolean type) {
        return new RechargeActivityDescribe(index, title, content, type);
    }

    public RechargeActivityDescribe(int index, String title, String content, boolean type) {
        this.index = index;
        this.title = title;
        this.content = content;
        this.type = type;
    }

    public int getIndex() {
        return index;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public boolean isType() {
        return type;
    }
}
