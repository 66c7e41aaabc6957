/*
 * Generic holder pairing a message payload with three counters, total, readTotal and replyTotal,
 * all of them public and freely mutable.
 */
package com.cylanex.sdk.ui.data.model;

public class MessageBody<T> {


    /**
     * Short form for callers without reply counts; it delegates to the four-argument build with
     * replyTotal set to 0.
     */
    public static <T> MessageBody<T> build(int total, int readTotal, T message) {
        return build(total, readTotal, 0, message);
    }

    public static <T> MessageBody<T> build(int total, int readTotal, int replyTotal, T message) {
        return new MessageBody<>(total, readTotal, replyTotal, message);
    }

    public int total;
    public int readTotal;
    public int replyTotal;
    public T message;

    public MessageBody(int total, int readTotal, int replyTotal, T message) {
        this.total = total;
        this.readTotal = readTotal;
        this.replyTotal = replyTotal;
        this.message = message;
    }

    @Override
    public String toString() {
        // message is rendered through its own toString, or as null when it is unset.
        return "{" +
                "total=" + total +
                ", readTotal=" + readTotal +
                ", replyTotal=" + replyTotal +
                ", message=" + message +
                '}';
    }
}
