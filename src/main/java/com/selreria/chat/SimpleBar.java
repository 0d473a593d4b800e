/*
 * Wires a shared three-tab bottom bar onto a screen. It finds the tab labels and an optional
 * unread badge, colours the current tab, and sets taps to open the other screens. It does nothing
 * if the bar or any of the three labels is missing. The badge is attached to a shared BadgeState,
 * so the unread count stays the same on every screen.
 */
package com.selreria.chat;

import android.app.Activity;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 各页共用的底栏：消息 / 联系人 / 我。
 *
 * 底栏 XML 包含 3 个 TextView（id=btn_messages / btn_contacts / btn_profile）
 * 和消息未读角标 badge_messages。
 *
 * 使用：<pre>
 *   SimpleBar.wire(this, findViewById(R.id.bottom_bar), SimpleBar.TAB_MESSAGES);
 * </pre>
 */
final class SimpleBar {

    private SimpleBar() {}

    /**
     * TAB_NONE matches no tab, so all three tabs are gray and all three are clickable.
     */
    static final int TAB_NONE     = 0;
    static final int TAB_MESSAGES = 1;
    static final int TAB_CONTACTS = 2;
    static final int TAB_PROFILE  = 3;

    /**
     * The host activity receives this code in onActivityResult when the contacts screen returns.
     */
    private static final int REQ_CONTACTS = 77;

    private static final int GREEN = 0xFF07C160;
    private static final int GRAY  = 0xFF6B6B6B;

    static void wire(final Activity act, LinearLayout bar, final int currentTab) {
        if (bar == null) return;
        TextView tMsg      = bar.findViewById(R.id.btn_messages);
        TextView tContacts = bar.findViewById(R.id.btn_contacts);
        TextView tMe       = bar.findViewById(R.id.btn_profile);
        // An early return here leaves the bar with no colours and no listeners.
        if (tMsg == null || tContacts == null || tMe == null) return;
        // 全局监听总未读 —— 任何页面都能实时同步
        TextView badge = bar.findViewById(R.id.badge_messages);
        // Attach runs on every wire call.
        if (badge != null) BadgeState.get().attach(badge);

        tMsg     .setTextColor(currentTab == TAB_MESSAGES ? GREEN : GRAY);
        tContacts.setTextColor(currentTab == TAB_CONTACTS ? GREEN : GRAY);
        tMe      .setTextColor(currentTab == TAB_PROFILE  ? GREEN : GRAY);

        // Tapping the current tab does nothing, so no duplicate of the current screen is pushed.
        tMsg.setOnClickListener(v -> {
            if (currentTab != TAB_MESSAGES)
                act.startActivity(new Intent(act, SimpleMessagesActivity.class));
        });
        tContacts.setOnClickListener(v -> {
            if (currentTab != TAB_CONTACTS)
                act.startActivityForResult(new Intent(act, SimpleContactsActivity.class), REQ_CONTACTS);
        });
        tMe.setOnClickListener(v -> {
            if (currentTab != TAB_PROFILE)
                act.startActivity(new Intent(act, SimpleProfileActivity.class));
        });
    }
}
