/*
 * Represents one chat message with a fixed sender and creation time, plus text, flags and a server
 * id that can change after creation.
 */
package com.selreria.chat.model;

/** 一条聊天消息。AI 回复尚未完成时 {@code streaming=true}。 */
public class ChatMessage {
    public final boolean isUser;
    public String text;
    /**
     * volatile makes a change to streaming or revealing on one thread visible to readers on
     * another, such as the adapter binding on the main thread.
     */
    public volatile boolean streaming;

    /** 正在逐段揭示文本（此时按纯文本显示）。 */
    public volatile boolean revealing;
    /** 消息产生时间（毫秒时间戳），用于显示时间。 */
    public final long createdAt;
    /** 服务端消息 id；未指定时为 0。 */
    public long mid;

    /** 新消息：createdAt 取当前时间。 */
    public ChatMessage(boolean isUser, String text, boolean streaming) {
        // mid stays 0 through this constructor, as it does through the next one.
        this(isUser, text, streaming, System.currentTimeMillis());
    }

    /** 指定时间戳的消息。 */
    public ChatMessage(boolean isUser, String text, boolean streaming, long createdAt) {
        this.isUser = isUser;
        this.text = text;
        this.streaming = streaming;
        this.createdAt = createdAt;
    }

    /** 带服务端消息 id 的消息。 */
    public ChatMessage(boolean isUser, String text, boolean streaming, long createdAt, long mid) {
        this.isUser = isUser;
        this.text = text;
        this.streaming = streaming;
        this.createdAt = createdAt;
        this.mid = mid;
    }
}
