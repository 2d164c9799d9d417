// Stand-in for the MiPush SDK message (not served): a pushed message; passThrough 1 = pass-through, 0 = notification.
package com.xiaomi.mipush.sdk;

import java.io.Serializable;

public class MiPushMessage implements Serializable {
    private final String title;
    private final String content;
    private final int notifyId;
    private final int passThrough;

    public MiPushMessage(String title, String content, int notifyId, int passThrough) {
        this.title = title;
        this.content = content;
        this.notifyId = notifyId;
        this.passThrough = passThrough;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public int getNotifyId() {
        return notifyId;
    }

    public int getPassThrough() {
        return passThrough;
    }

    @Override
    public String toString() {
        return "MiPushMessage{title=" + title + ", content=" + content + ", notifyId=" + notifyId
                + ", passThrough=" + passThrough + "}";
    }
}
