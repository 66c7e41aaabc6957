/*
 * Builds a new Channel from the stored Option on each getChannel call, so a change to that Option
 * shows up in the next result.
 */
package com.cylanex.sdk.core.channel;

import com.cylanex.sdk.core.util.TextHelper;
import com.cylanex.sdk.open.data.Option;
import com.cylanex.sdk.ui.data.db.OptionManager;

/**
 * 读取当前游戏的渠道配置：初始化时保存的 Option（游戏id/名称、推广id/推广账号）
 */
public class ChannelReader {

    /**
     * 自然注册的推广id、媒体id
     */
    private static final String DEFAULT_ID = "0";

    /**
     * Volatile, so the double-checked lock in with() never hands out a half-built instance.
     */
    private static volatile ChannelReader reader;

    public static ChannelReader with() {
        if (reader == null) {
            synchronized (ChannelReader.class) {
                if (reader == null) {
                    reader = new ChannelReader();
                }
            }
        }
        return reader;
    }

    public Channel getChannel() {
        // A null Option is replaced by a fresh Option, so the getters below run on a non-null
        // object.
        Option option = OptionManager.with().getOption();
        if (option == null) {
            option = new Option();
        }
        // When the promote id is empty, the channel id becomes DEFAULT_ID "0". The media id is
        // always DEFAULT_ID.
        String promoteId = TextHelper.isNotEmpty(option.getPromoteId()) ? option.getPromoteId() : DEFAULT_ID;
        return new Channel(option.getGameId(), option.getGameName(), promoteId, option.getPromoteAccount(), DEFAULT_ID);
    }
}
