/*
 * Describes a purchase order: product name, description and price, the game's own order number,
 * and the server and role placing it. It is Parcelable so it can pass between Android components.
 * Game and channel ids and names are read-only. They come from the current ChannelReader channel
 * each time they are requested, while the caller sets the remaining fields.
 */
package com.cylanex.sdk.open.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.cylanex.sdk.core.channel.ChannelReader;
import com.cylanex.sdk.core.util.BigDecimalHelper;
import com.cylanex.sdk.core.util.TextHelper;

public class OrderBody implements Parcelable {
    /**
     * These four are filled only from a Parcel and written back to one; the getters below ignore
     * them and read the channel configuration.
     */
    private String gameId;
    private String gameName;
    private String channelId;
    private String channelName;
    private String productName;//商品名称
    private String productDesc;//商品描述
    /**
     * Holds whatever Number the setters supply, such as the result of BigDecimalHelper.format or
     * Integer 0.
     */
    private Number productPrice;//商品价格
    private String cpNumber;//cp订单号
    private String gameServerId;//游戏服（区服）id
    private String gameServerName;//游戏服（区服）名称
    private String roleId;//玩家角色id
    private String roleName;//玩家角色名称

    public OrderBody() {
    }

    /**
     * Reads in the same order writeToParcel writes. The price goes through Java serialization, so
     * it is cast back to Number.
     */
    protected OrderBody(Parcel in) {
        this.gameId = in.readString();
        this.gameName = in.readString();
        this.channelId = in.readString();
        this.channelName = in.readString();
        this.productName = in.readString();
        this.productDesc = in.readString();
        this.productPrice = (Number) in.readSerializable();
        this.cpNumber = in.readString();
        this.gameServerId = in.readString();
        this.gameServerName = in.readString();
        this.roleId = in.readString();
        this.roleName = in.readString();
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.gameId);
        dest.writeString(this.gameName);
        dest.writeString(this.channelId);
        dest.writeString(this.channelName);
        dest.writeString(this.productName);
        dest.writeString(this.productDesc);
        // Written as a Serializable because Number has no dedicated Parcel method; the Parcel
        // constructor reads it back at the same position.
        dest.writeSerializable(this.productPrice);
        dest.writeString(this.cpNumber);
        dest.writeString(this.gameServerId);
        dest.writeString(this.gameServerName);
        dest.writeString(this.roleId);
        dest.writeString(this.roleName);
    }

    public static final Parcelable.Creator<OrderBody> CREATOR = new Parcelable.Creator<OrderBody>() {
        @Override
        public OrderBody createFromParcel(Parcel in) {
            return new OrderBody(in);
        }

        @Override
        public OrderBody[] newArray(int size) {
            return new OrderBody[size];
        }
    };

    /**
     * 只读属性，取自渠道配置
     */
    public String getGameId() {
        // Looked up on every call, so the result follows whatever channel ChannelReader currently
        // holds.
        return ChannelReader.with().getChannel().getGameId();
    }

    public String getGameName() {
        return ChannelReader.with().getChannel().getGameName();
    }

    public String getChannelId() {
        return ChannelReader.with().getChannel().getChannelId();
    }

    public String getChannelName() {
        return ChannelReader.with().getChannel().getChannelName();
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getProductDesc() {
        return productDesc;
    }

    public void setProductDesc(String productDesc) {
        this.productDesc = productDesc;
    }

    public Number getProductPrice() {
        return productPrice;
    }

    /**
     * Null, empty, or the literal text "null" in any case (for example "NULL") becomes Integer 0;
     * any other text is converted by BigDecimalHelper.format.
     */
    public void setProductPrice(String productPrice) {
        //判空、转换数据元素类型、赋值
        this.productPrice = TextHelper.isNotEmpty(productPrice) && !productPrice.equalsIgnoreCase("null") ? BigDecimalHelper.format(productPrice) : Integer.valueOf(0);
    }

    /**
     * Stores the Number as given, without the empty check or conversion of the String overload.
     */
    public void setProductPrice(Number productPrice) {
        this.productPrice = productPrice;
    }

    public String getCpNumber() {
        return cpNumber;
    }

    public void setCpNumber(String cpNumber) {
        this.cpNumber = cpNumber;
    }

    public String getGameServerId() {
        return gameServerId;
    }

    public void setGameServerId(String gameServerId) {
        this.gameServerId = gameServerId;
    }

    public String getGameServerName() {
        return gameServerName;
    }

    public void setGameServerName(String gameServerName) {
        this.gameServerName = gameServerName;
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }
}
