/*
 * Holds the game's SDK configuration (game id and name, promotion id and account, access key,
 * debug flag) and loads it from a JSON asset file. getOption is the checked entry point: it
 * validates the file name, then parses the asset through fromJson, which strips spaces from every
 * string. It then runs checkOptionParams, which throws unless game id, game name and access key
 * are non-blank. Instances are built through Builder or the constructors, and every field except
 * the request host is final.
 */
package com.cylanex.sdk.open.data;

import com.cylanex.sdk.core.db.annotation.Column;
import com.cylanex.sdk.core.db.annotation.Table;
import com.cylanex.sdk.core.util.FileHelper;
import com.cylanex.sdk.core.util.TextHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 初始化的SDK参数
 */
@Table(name = "option")
public class Option {
    @Column(name = "promote_id")
    private final String promoteId;
    @Column(name = "promote_account")
    private final String promoteAccount;
    @Column(autoGen = false, isId = true, name = "id")
    private final String gameId;//游戏id
    @Column(name = "game_name")
    private final String gameName;//游戏名
    @Column(name = "access_key")
    private final String accessKey;//cp约定密钥
    /**
     * No constructor sets this field and there is no setter, so every instance keeps this default
     * host.
     */
    @Column(name = "ip_address")
    private String ipAddress = "https://api.gamesdk.example";//网络请求Host地址
    private final boolean isDebug;//是否为调试模式


    public Option(Builder builder) {
        promoteId = builder.promoteId;
        promoteAccount = builder.promoteAccount;
        gameId = builder.gameId;
        gameName = builder.gameName;
        accessKey = builder.accessKey;
        isDebug = builder.isDebug;
    }

    public Option(String gameId, String gameName, String promoteId, String promoteAccount, String accessKey, boolean isDebug) {
        this.gameId = gameId;
        this.gameName = gameName;
        this.promoteId = promoteId;
        this.promoteAccount = promoteAccount;
        this.accessKey = accessKey;
        this.isDebug = isDebug;
    }

    /**
     * All strings are empty and debug is on; such an instance would fail checkOptionParams at the
     * gameId check.
     */
    public Option() {
        this("","", "","", "", true);
    }

    /**
     * Checks run in order. An empty name throws NullPointerException, and a name not ending in
     * ".json" throws IllegalArgumentException. Unparseable JSON makes fromJson return null, which
     * leads to NullPointerException. checkOptionParams then enforces the required fields.
     */
    public static Option getOption(String optionAssetFilename) {
        if (TextHelper.isEmpty(optionAssetFilename)) {
            throw new NullPointerException("缺少配置文件!");
        }
        if (!optionAssetFilename.endsWith(".json")) {
            throw new IllegalArgumentException("配置文件格式不正确!");
        }
        Option option = fromJson(optionAssetFilename);
        if (option == null) {
            throw new NullPointerException("缺少配置参数，请完善配置文件!");
        }
        return checkOptionParams(option);
    }

    public static Option fromJson(String optionAssetFilename) {
        // Missing or empty asset content throws here rather than returning null; only a JSON
        // syntax error yields null.
        String optionJson = FileHelper.getAssetsFileContent(optionAssetFilename);
        if (optionJson == null || TextHelper.isEmpty(optionJson)) {
            throw new NullPointerException("缺少配置参数，请完善配置文件!");
        }
        try {
            JSONObject jsonObject = new JSONObject(optionJson);
            // optString yields an empty string for an absent key. Every run of spaces is removed,
            // including inner ones, so "My Game" becomes "MyGame".
            String promoteId = jsonObject.optString("promoteId").replaceAll(" +","");
            String promoteAccount = jsonObject.optString("promoteAccount").replaceAll(" +","");
            String gameId = jsonObject.optString("gameId").replaceAll(" +","");
            String gameName = jsonObject.optString("gameName").replaceAll(" +","");
            String accessKey = jsonObject.optString("accessKey").replaceAll(" +","");
            // An absent isDebug key, or one that cannot be read as a boolean, gives false.
            boolean isDebug = jsonObject.optBoolean("isDebug");
            return Option.newBuilder()
                    .setPromoteId(promoteId)
                    .setPromoteAccount(promoteAccount)
                    .setGameId(gameId)
                    .setGameName(gameName)
                    .setAccessKey(accessKey)
                    .setDebug(isDebug)
                    .build();
        } catch (JSONException e) {
            return null;
        }
    }

    public static Option checkOptionParams(Option option) {
        // The getters turn null into an empty string, so null, empty and space-only values all
        // fail here. For example, "   " loses its spaces, has length 0 and throws. promoteId and
        // promoteAccount are not checked and may be empty.
        if (option.getGameId().isEmpty() || option.getGameId().replaceAll(" +","").length() <= 0) {
            throw new NullPointerException("初始化SDK时缺少gameId值!");
        }
        if (option.getGameName().isEmpty() || option.getGameName().replaceAll(" +","").length() <= 0) {
            throw new NullPointerException("初始化SDK时缺少gameName值!");
        }
        if (option.getAccessKey().isEmpty() || option.getAccessKey().replaceAll(" +","").length() <= 0) {
            throw new NullPointerException("初始化SDK时缺少accessKey值!");
        }

        return option;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * getter
     */
    public String getGameId() {
        // These five getters map a null or empty field to an empty string, so they never return
        // null; ipAddress and isDebug are returned as stored.
        return TextHelper.isNotEmpty(gameId) ? gameId : "";
    }

    public String getGameName() {
        return TextHelper.isNotEmpty(gameName) ? gameName : "";
    }

    public String getPromoteId() {
        return TextHelper.isNotEmpty(promoteId) ? promoteId : "";
    }

    public String getPromoteAccount() {
        return TextHelper.isNotEmpty(promoteAccount) ? promoteAccount : "";
    }

    public String getAccessKey() {
        return TextHelper.isNotEmpty(accessKey) ? accessKey : "";
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public boolean isDebug() {
        return isDebug;
    }

    /**
     * Prints the raw fields, so a null field appears as null rather than as the empty string the
     * getters give.
     */
    @Override
    public String toString() {
        return "{" +
                "gameId='" + gameId + '\'' +
                ", gameName='" + gameName + '\'' +
                ", promoteId='" + promoteId + '\'' +
                ", promoteAccount='" + promoteAccount + '\'' +
                ", accessKey='" + accessKey + '\'' +
                ", ipAddress='" + ipAddress + '\'' +
                ", isDebug=" + isDebug +
                '}';
    }

    /**
     * Mutable collector of Option values; each setter returns the builder for chaining. build can
     * be called repeatedly, and each call produces a new Option from the current values.
     */
    public static class Builder {
        private String promoteId;
        private String promoteAccount;
        private String gameId;
        private String gameName;
        private String accessKey;
        private String ipAddress;
        private boolean isDebug;

        public Builder setPromoteId(String promoteId) {
            this.promoteId = promoteId;
            return this;
        }

        public Builder setPromoteAccount(String promoteAccount) {
            this.promoteAccount = promoteAccount;
            return this;
        }

        public Builder setGameId(String gameId) {
            this.gameId = gameId;
            return this;
        }

        public Builder setGameName(String gameName) {
            this.gameName = gameName;
            return this;
        }

        public Builder setAccessKey(String accessKey) {
            this.accessKey = accessKey;
            return this;
        }

        /**
         * @deprecated 此值不会传入构建的Option。
         */
        @Deprecated
        public Builder setIpAddress(String ipAddress) {
            this.ipAddress = ipAddress;
            return this;
        }

        public Builder setDebug(boolean debug) {
            isDebug = debug;
            return this;
        }

        public Option build() {
            return new Option(this);
        }
    }

    /**
     * Callback pair for reporting whether saving an Option succeeded, carrying the Option or an
     * error message.
     */
    public interface OnOptionSaveCallback {
        void onSuccess(Option option);
        void onFailure(String errorMsg);
    }
}
