/*
 * Process-wide holder for the channel's adult flag and age value, reached through getInstance.
 */
package com.quicksdk.apiadapter.youchenshouyou;

/**
 * 渠道扩展信息：实名、年龄
 */
public class ExtendAdapter {

    /**
     * The nested holder class creates the instance on first use of getInstance.
     */
    private static class AdapterHolder {
        public static ExtendAdapter instance = new ExtendAdapter();
    }

    public static ExtendAdapter getInstance() {
        return AdapterHolder.instance;
    }

    private boolean adultChannel;
    private int ageChannel;

    public void setAdultChannel(boolean adultChannel) {
        this.adultChannel = adultChannel;
    }

    public void setAgeChannel(int ageChannel) {
        this.ageChannel = ageChannel;
    }
}
