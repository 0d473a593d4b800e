package com.selreria.chat;

import android.view.View;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** 全局总未读数：底栏角标 attach 后随之刷新（0 隐藏，超过 99 显示 99+）。只在主线程使用。 */
final class BadgeState {

    /**
     * One instance for the whole process, so every attached badge shows the same count.
     */
    private static final BadgeState INSTANCE = new BadgeState();

    /** Weak, so a closed page's badge is not kept alive. */
    private final List<WeakReference<TextView>> badges = new ArrayList<>();
    private int unread;

    private BadgeState() {}

    static BadgeState get() { return INSTANCE; }

    void attach(TextView badge) {
        badges.add(new WeakReference<>(badge));
        show(badge);
    }

    /** DmPoller 每次轮询后设置。 */
    void setUnread(int count) {
        unread = count;
        // Badges whose views have been collected are dropped only here. A badge attached after the
        // last update still shows the current count through attach().
        for (Iterator<WeakReference<TextView>> it = badges.iterator(); it.hasNext(); ) {
            TextView t = it.next().get();
            if (t == null) it.remove();
            else show(t);
        }
    }

    private void show(TextView badge) {
        badge.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
        // The text is set even while the badge is hidden. For example, 150 shows "99+", 7 shows
        // "7", and 0 hides it.
        badge.setText(unread > 99 ? "99+" : String.valueOf(unread));
    }
}
