/*
 * Holds one agent's settings as immutable public fields. The constructor turns a null avatar URL
 * or welcome message into "", while slug and name are stored as given and may be null.
 */
package com.selreria.chat.model;

/** 智能体配置。 */
public class Agent {
    public final int id;
    public final String slug;
    public final String name;
    public final String avatarUrl;
    public final String welcomeMsg;
    public final boolean isDefault;
    public final boolean showInApp;
    /** 是否需要登录。 */
    public final boolean authEnabled;

    public Agent(int id, String slug, String name, String avatarUrl, String welcomeMsg,
                 boolean isDefault, boolean showInApp, boolean authEnabled) {
        this.id = id; this.slug = slug; this.name = name;
        this.avatarUrl = avatarUrl == null ? "" : avatarUrl;
        this.welcomeMsg = welcomeMsg == null ? "" : welcomeMsg;
        this.isDefault = isDefault;
        this.showInApp = showInApp;
        this.authEnabled = authEnabled;
    }
}
