/*
 * Holds one game notice as an immutable value: title, href, content and if_fracture are set once
 * by the constructor and only read afterwards.
 */
package com.cylanex.sdk.ui.data.model;

public class GameNotice {
    private final String title;
    private final String href;
    private final String content;
    private final boolean if_fracture;

    public GameNotice(String title, String href, String content, boolean if_fracture) {
        this.title = title;
        this.href = href;
        this.content = content;
        this.if_fracture = if_fracture;
    }

    public String getTitle() {
        return title;
    }

    public String getHref() {
        return href;
    }

    public String getContent() {
        return content;
    }

    public boolean isIf_fracture() {
        return if_fracture;
    }

    @Override
    public String toString() {
        // Omits if_fracture, so notices that differ only in that flag print the same.
        return "{" +
                "title='" + title + '\'' +
                ", href='" + href + '\'' +
                ", content='" + content + '\'' +
                '}';
    }
}
