/*
 * An immutable holder for one game's channel settings, read through getters.
 */
package com.cylanex.sdk.core.channel;

/**
 * 渠道配置（只读）
 */
public class Channel {

    private final String gameId;
    private final String gameName;
    private final String channelId;
    private final String channelName;
    private final String mediaId;

    /**
     * The constructor is package-private, so code outside this package cannot create a Channel;
     * ChannelReader.getChannel builds it here.
     */
    Channel(String gameId, String gameName, String channelId, String channelName, String mediaId) {
        this.gameId = gameId;
        this.gameName = gameName;
        this.channelId = channelId;
        this.channelName = channelName;
        this.mediaId = mediaId;
    }

    public String getGameId() {
        return gameId;
    }

    public String getGameName() {
        return gameName;
    }

    public String getChannelId() {
        return channelId;
    }

    public String getChannelName() {
        return channelName;
    }

    public String getMediaId() {
        return mediaId;
    }
}
