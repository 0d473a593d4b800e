package com.selreria.chat;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.selreria.chat.api.DmApi;
import com.selreria.chat.data.Store;
import com.selreria.chat.util.AvatarLoader;

import org.json.JSONArray;
import org.json.JSONObject;

/** 消息页：私信会话与群聊，各带头像、名称、最后一条和未读数。 */
public class SimpleMessagesActivity extends AppCompatActivity {

    /**
     * Conversations sit above groups inside a single scroll view.
     */
    private LinearLayout conversations, groups;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Store.init(getApplicationContext());
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        conversations = new LinearLayout(this);
        conversations.setOrientation(LinearLayout.VERTICAL);
        groups = new LinearLayout(this);
        groups.setOrientation(LinearLayout.VERTICAL);
        list.addView(conversations);
        list.addView(groups);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(list);
        // Height 0 with weight 1 lets the scroll view take all the space above the bottom bar.
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        // Attaching to root places the bar below the scroll view, where SimpleBar.wire finds it.
        getLayoutInflater().inflate(R.layout.view_bottom_bar, root, true);
        setContentView(root);
        SimpleBar.wire(this, findViewById(R.id.bottom_bar), SimpleBar.TAB_MESSAGES);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When logged out, a notice replaces both sections and no request is sent.
        if (Store.phone().isEmpty() || Store.userToken().isEmpty()) {
            conversations.removeAllViews();
            groups.removeAllViews();
            TextView notice = new TextView(this);
            notice.setBackgroundResource(R.drawable.bg_notice);
            // This padding is in raw pixels, unlike the rows, which scale by density.
            notice.setPadding(24, 24, 24, 24);
            notice.setText("请先在聊天页用手机号登录");
            conversations.addView(notice);
            return;
        }
        DmApi.conversations(new DmApi.DmListener() {
            @Override public void onData(JSONObject data) {
                runOnUiThread(() -> {
                    // Each section is cleared when its own reply arrives, so repeated resumes do
                    // not duplicate rows.
                    conversations.removeAllViews();
                    JSONArray arr = data == null ? null : data.optJSONArray("conversations");
                    for (int i = 0; arr != null && i < arr.length(); i++) {
                        JSONObject c = arr.optJSONObject(i);
                        ImageView avatar = row(conversations, c.optString("nickname"), c.optString("last_content"), c.optInt("unread"));
                        AvatarLoader.loadUser(SimpleMessagesActivity.this, c.optString("avatar_url"), avatar,
                                c.optString("nickname"), c.optInt("peer_uid"));
                    }
                });
            }
            // toast() moves itself onto the UI thread.
            @Override public void onError(String msg) { toast(msg); }
        });
        DmApi.groupList(new DmApi.DmListener() {
            @Override public void onData(JSONObject data) {
                runOnUiThread(() -> {
                    groups.removeAllViews();
                    JSONArray arr = data == null ? null : data.optJSONArray("groups");
                    for (int i = 0; arr != null && i < arr.length(); i++) {
                        JSONObject g = arr.optJSONObject(i);
                        ImageView avatar = row(groups, g.optString("name"), g.optString("last_content"), g.optInt("unread"));
                        AvatarLoader.loadGroupAvatar(SimpleMessagesActivity.this, avatar, g.optJSONArray("members"), g.optInt("id"));
                    }
                });
            }
            @Override public void onError(String msg) { toast(msg); }
        });
    }

    /** 加一行：头像（返回给调用方加载）、名称、最后一条、未读角标。 */
    private ImageView row(LinearLayout into, String name, String last, int unread) {
        // Sizes are in dp. For example, at density 2.0 the 44 dp avatar is 88 px.
        float dp = getResources().getDisplayMetrics().density;
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding((int) (12 * dp), (int) (8 * dp), (int) (12 * dp), (int) (8 * dp));
        ImageView avatar = new ImageView(this);
        row.addView(avatar, new LinearLayout.LayoutParams((int) (44 * dp), (int) (44 * dp)));
        LinearLayout texts = new LinearLayout(this);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setPadding((int) (10 * dp), 0, 0, 0);
        TextView title = new TextView(this);
        title.setText(name);
        TextView lastView = new TextView(this);
        lastView.setText(last);
        lastView.setSingleLine(true);
        lastView.setTextColor(getResources().getColor(R.color.muted));
        texts.addView(title);
        texts.addView(lastView);
        // Width 0 with weight 1 gives the text column the remaining width and pushes the badge to
        // the right edge.
        row.addView(texts, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        // No badge at zero unread; above 99 it reads "99+", as on the bottom bar.
        if (unread > 0) {
            TextView badge = new TextView(this);
            badge.setBackgroundResource(R.drawable.bg_badge);
            badge.setGravity(Gravity.CENTER);
            badge.setMinWidth((int) (18 * dp));
            badge.setTextColor(getResources().getColor(R.color.white));
            badge.setText(unread > 99 ? "99+" : String.valueOf(unread));
            row.addView(badge);
        }
        into.addView(row);
        return avatar;
    }

    private void toast(String msg) {
        runOnUiThread(() -> Toast.makeText(this, msg, Toast.LENGTH_SHORT).show());
    }
}
