package com.selreria.chat;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.selreria.chat.api.DmApi;
import com.selreria.chat.data.Store;
import com.selreria.chat.util.AvatarLoader;
import com.selreria.chat.util.AvatarUpload;

import org.json.JSONObject;

/** "我"页：头像（点按更换）、手机号、昵称（点按修改）。 */
public class SimpleProfileActivity extends AppCompatActivity {

    /**
     * This code is local to this page; pickImage delivers the result to this activity's
     * onActivityResult.
     */
    private static final int REQ_AVATAR = 1;

    private ImageView avatar;
    private TextView nick;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Store.init(getApplicationContext());
        float dp = getResources().getDisplayMetrics().density;
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        LinearLayout info = new LinearLayout(this);
        info.setOrientation(LinearLayout.VERTICAL);
        info.setGravity(Gravity.CENTER_HORIZONTAL);
        info.setPadding(0, (int) (32 * dp), 0, 0);
        avatar = new ImageView(this);
        info.addView(avatar, new LinearLayout.LayoutParams((int) (72 * dp), (int) (72 * dp)));
        TextView phone = new TextView(this);
        // The phone number is read once at creation and is not refreshed on resume.
        phone.setText(Store.phone().isEmpty() ? "未登录" : Store.phone());
        info.addView(phone);
        nick = new TextView(this);
        nick.setId(R.id.nick_value);
        nick.setPadding(0, (int) (12 * dp), 0, 0);
        info.addView(nick);
        root.addView(info, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        getLayoutInflater().inflate(R.layout.view_bottom_bar, root, true);
        setContentView(root);
        SimpleBar.wire(this, findViewById(R.id.bottom_bar), SimpleBar.TAB_PROFILE);

        showAvatar();
        avatar.setOnClickListener(v -> ChatActivity.pickImage(this, REQ_AVATAR));
        nick.setOnClickListener(v -> askNickname());
        // The own nickname is loaded as peer info for the own uid. It stays blank until the reply
        // arrives.
        DmApi.peerInfo(Store.myUid(), new DmApi.DmListener() {
            @Override public void onData(JSONObject data) {
                runOnUiThread(() -> nick.setText(data == null ? "" : data.optString("nickname")));
            }
            @Override public void onError(String msg) { toast(msg); }
        });
    }

    private void showAvatar() {
        AvatarLoader.loadSquare(this, Store.myAvatarUrl(), avatar, "我", Store.myUid());
    }

    private void askNickname() {
        EditText et = new EditText(this);
        et.setText(nick.getText());
        new AlertDialog.Builder(this)
                .setTitle("修改昵称")
                .setView(et)
                .setPositiveButton(R.string.confirm, (d, w) -> DmApi.setNickname(et.getText().toString().trim(),
                        new DmApi.DmListener() {
                            @Override public void onData(JSONObject data) {
                                runOnUiThread(() -> nick.setText(data == null ? "" : data.optString("nickname")));
                            }
                            @Override public void onError(String msg) { toast(msg); }
                        }))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes, cancelled picks and results without a URI are ignored.
        if (requestCode != REQ_AVATAR || resultCode != RESULT_OK || data == null || data.getData() == null) return;
        Bitmap bm = ChatActivity.readImage(this, data.getData());
        AvatarUpload.upload(this, bm, new AvatarUpload.Listener() {
            // The avatar is redrawn from Store.myAvatarUrl(); the returned URL is not used here.
            @Override public void onDone(String avatarUrl) { runOnUiThread(() -> showAvatar()); }
            @Override public void onError(String message) { toast(message); }
        });
    }

    private void toast(String msg) {
        runOnUiThread(() -> Toast.makeText(this, msg, Toast.LENGTH_SHORT).show());
    }
}
