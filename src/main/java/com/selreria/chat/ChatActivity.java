package com.selreria.chat;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selreria.chat.api.AuthApi;
import com.selreria.chat.api.ChatApi;
import com.selreria.chat.api.ChatOpsApi;
import com.selreria.chat.api.HistoryApi;
import com.selreria.chat.api.KnowledgeApi;
import com.selreria.chat.data.Store;
import com.selreria.chat.model.ChatMessage;
import com.selreria.chat.ui.MessageAdapter;
import com.selreria.chat.util.AvatarUpload;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** 与一个智能体的流式聊天页。 */
public class ChatActivity extends AppCompatActivity {

    /**
     * Both pick results come back through onActivityResult. REQ_IMAGE attaches a picture to the
     * next message; REQ_AVATAR uploads a new avatar.
     */
    private static final int REQ_IMAGE = 1;
    private static final int REQ_AVATAR = 2;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<ChatMessage> messages = new ArrayList<>();
    private MessageAdapter adapter;
    private RecyclerView recycler;
    private EditText input;
    private TextView send, quoteText;
    private View quoteBar, previewRow;
    private ImageView preview;

    private int agentId;
    private String slug, welcome;
    private boolean auth;
    /** 待发送的图片（data URL），没有为 null。 */
    private String imageDataUrl;
    /** 引用的消息文字，没有为 null。 */
    private String quote;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Store must be initialised before any Store call below, including touchAgent and
        // cachedHistory.
        Store.init(getApplicationContext());
        setContentView(R.layout.activity_chat);
        Intent it = getIntent();
        agentId = it.getIntExtra("agent_id", 0);
        slug = it.getStringExtra("slug");
        String name = it.getStringExtra("name");
        welcome = it.getStringExtra("welcome");
        auth = it.getBooleanExtra("auth", false);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        ((TextView) findViewById(R.id.toolbar_title)).setText(name);
        SimpleBar.wire(this, findViewById(R.id.bottom_bar), SimpleBar.TAB_NONE);
        Store.touchAgent(slug);

        recycler = findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        adapter = new MessageAdapter(messages);
        adapter.setAgentInfo(it.getStringExtra("avatar_url"), name);
        adapter.setOnLongPress((anchor, msg) -> showActions(msg));
        adapter.setOnAvatarLongPress(() -> pickImage(this, REQ_AVATAR));
        recycler.setAdapter(adapter);

        input = findViewById(R.id.input);
        send = findViewById(R.id.send);
        quoteBar = findViewById(R.id.quote_bar);
        quoteText = findViewById(R.id.quote_text);
        previewRow = findViewById(R.id.preview_row);
        preview = findViewById(R.id.preview);
        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void afterTextChanged(Editable s) { updateSend(); }
        });
        send.setOnClickListener(v -> {
            if (hasContent()) sendMessage();
            else pickImage(this, REQ_IMAGE);
        });
        findViewById(R.id.preview_remove).setOnClickListener(v -> setImage(null, null));
        findViewById(R.id.quote_cancel).setOnClickListener(v -> setQuote(null));
        updateSend();

        // The cached history is drawn at once, then replaced by the server copy when it arrives.
        // An empty or unreadable cache gives an empty list, so the welcome line shows instead.
        show(fromCache(Store.cachedHistory(slug)));
        loadHistory();
    }

    // ---- 历史 ----

    private void loadHistory() {
        HistoryApi.fetch(slug, Store.sessionId(slug), Store.accessToken(slug), Store.deviceId(), Store.phone(),
                new HistoryApi.Listener() {
                    @Override public void onHistory(List<HistoryApi.Item> items) {
                        List<ChatMessage> list = new ArrayList<>();
                        // History items are never streaming; mid and createdAt come from the
                        // server.
                        for (HistoryApi.Item i : items) list.add(new ChatMessage(i.isUser, i.content, false, i.createdAt, i.mid));
                        main.post(() -> {
                            show(list);
                            saveCache();
                        });
                    }
                    // The cached history stays on screen when the server cannot be reached.
                    @Override public void onError(String message) {}
                });
    }

    /** 显示一组消息；没有消息时开场白作为智能体的第一条（不缓存）。 */
    private void show(List<ChatMessage> list) {
        // The whole list is replaced. A reply still streaming at that moment leaves the list, and
        // its later chunks then find no row in changed().
        messages.clear();
        // The welcome line has no mid, so saveCache never stores it.
        if (list.isEmpty() && welcome != null && !welcome.isEmpty()) messages.add(new ChatMessage(false, welcome, false));
        else messages.addAll(list);
        adapter.notifyDataSetChanged();
        scrollToEnd();
    }

    private void saveCache() {
        JSONArray arr = new JSONArray();
        try {
            for (ChatMessage m : messages) {
                // Only messages with a server mid are cached. Those sent or streamed locally get
                // their mids from the reload in onDone.
                if (m.mid == 0) continue;
                arr.put(new JSONObject().put("user", m.isUser).put("text", m.text)
                        .put("at", m.createdAt).put("mid", m.mid));
            }
        } catch (Exception ignored) {}
        Store.setCachedHistory(slug, arr.toString());
    }

    /**
     * Parsing stops at the first bad entry and keeps what was read before it; an empty or invalid
     * string gives an empty list.
     */
    private static List<ChatMessage> fromCache(String json) {
        List<ChatMessage> list = new ArrayList<>();
        try {
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                list.add(new ChatMessage(o.optBoolean("user"), o.optString("text"), false,
                        o.optLong("at"), o.optLong("mid")));
            }
        } catch (Exception ignored) {}
        return list;
    }

    // ---- 发送 ----

    private boolean hasContent() {
        // Whitespace-only text does not count, so the button stays "+" until real text or an image
        // is present.
        return input.getText().toString().trim().length() > 0 || imageDataUrl != null;
    }

    /** 无内容时发送键是"+"（选图），有文字或图片时是"发送"。 */
    private void updateSend() {
        boolean go = hasContent();
        send.setBackgroundResource(go ? R.drawable.bg_send_go : R.drawable.bg_send_plus);
        send.setText(go ? "发送" : "+");
    }

    private void sendMessage() {
        // This returns before the input is cleared, so the draft, image and quote survive until
        // login() calls back in here.
        if (auth && Store.phone().isEmpty()) {
            askPhone();
            return;
        }
        String text = input.getText().toString().trim();
        // The quote is sent to the server as part of the text itself.
        if (quote != null) text = "「" + quote + "」\n" + text;
        String image = imageDataUrl;
        input.setText("");
        setImage(null, null);
        setQuote(null);

        // The local bubble shows a marker instead of the data URL. With no text, trim drops the
        // leading newline: "" + "\n[图片]" becomes "[图片]".
        messages.add(new ChatMessage(true, image == null ? text : (text + "\n[图片]").trim(), false));
        ChatMessage reply = new ChatMessage(false, "", true);
        messages.add(reply);
        // Two rows are added at the end: the question and an empty reply that the stream fills in.
        adapter.notifyItemRangeInserted(messages.size() - 2, 2);
        scrollToEnd();

        ChatApi.send(slug, text, Store.sessionId(slug), Store.deviceId(), image, Store.phone(), new ChatApi.Listener() {
            @Override public void onChunk(String chunk) {
                main.post(() -> {
                    // revealing is switched on by the first chunk. onTail appends without touching
                    // it.
                    reply.revealing = true;
                    reply.text += chunk;
                    changed(reply);
                });
            }
            @Override public void onTail(String chunk) {
                main.post(() -> {
                    reply.text += chunk;
                    changed(reply);
                });
            }
            @Override public void onDone(String sid, String question, String model, String accessToken) {
                main.post(() -> {
                    Store.setSessionId(slug, sid);
                    // An empty token keeps the one already stored.
                    if (!accessToken.isEmpty()) Store.setAccessToken(slug, accessToken);
                    reply.streaming = false;
                    reply.revealing = false;
                    changed(reply);
                    // Reloaded so the new question and answer carry their server mids.
                    loadHistory();
                });
            }
            @Override public void onErr(String msg) { main.post(() -> fail(reply, msg)); }
            @Override public void onFail(String msg) { main.post(() -> fail(reply, msg)); }
        });
    }

    private void fail(ChatMessage reply, String msg) {
        // An error replaces an empty reply, or goes on a new line below a partial answer.
        reply.text = reply.text.isEmpty() ? msg : reply.text + "\n" + msg;
        reply.streaming = false;
        reply.revealing = false;
        changed(reply);
    }

    private void changed(ChatMessage m) {
        // The message may be gone from the list after a reload or delete. In that case only the
        // scroll happens.
        int i = messages.indexOf(m);
        if (i >= 0) adapter.notifyItemChanged(i);
        scrollToEnd();
    }

    private void scrollToEnd() {
        if (!messages.isEmpty()) recycler.scrollToPosition(messages.size() - 1);
    }

    /** 需要登录的智能体：先用手机号登录，成功后再发。 */
    private void askPhone() {
        EditText phone = new EditText(this);
        phone.setInputType(InputType.TYPE_CLASS_PHONE);
        phone.setHint("手机号");
        new AlertDialog.Builder(this)
                .setTitle("请先登录")
                .setView(phone)
                .setPositiveButton(R.string.confirm, (d, w) -> login(phone.getText().toString()))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void login(String phone) {
        AuthApi.phoneLogin(agentId, phone, Store.deviceId(), new AuthApi.PhoneListener() {
            @Override public void onSuccess(String p, String status, String expiresAt) {
                main.post(() -> {
                    // The phone number returned by the server is preferred; if it is empty, the
                    // typed number is used, trimmed.
                    Store.setPhone(p.isEmpty() ? phone.trim() : p);
                    // This retries the send. If the stored phone is still empty, the login dialog
                    // opens again.
                    sendMessage();
                });
            }
            @Override public void onError(String msg) { main.post(() -> toast(msg)); }
        });
    }

    // ---- 图片 ----

    /** 打开系统选图，结果回到 act 的 onActivityResult。 */
    static void pickImage(Activity act, int request) {
        Intent it = new Intent(Intent.ACTION_GET_CONTENT);
        it.setType("image/*");
        act.startActivityForResult(it, request);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or a result without a URI changes nothing.
        if (resultCode != RESULT_OK || data == null || data.getData() == null) return;
        if (requestCode != REQ_IMAGE && requestCode != REQ_AVATAR) return;
        Bitmap bm = readImage(this, data.getData());
        if (bm == null) {
            toast("图片无效");
        } else if (requestCode == REQ_IMAGE) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // JPEG at quality 85. NO_WRAP keeps the Base64 on one line, so the data URL has no
            // line breaks.
            bm.compress(Bitmap.CompressFormat.JPEG, 85, out);
            setImage(bm, "data:image/jpeg;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP));
        } else {
            AvatarUpload.upload(this, bm, new AvatarUpload.Listener() {
                // Every row is redrawn so the avatar shows the new picture.
                @Override public void onDone(String avatarUrl) { main.post(adapter::notifyDataSetChanged); }
                @Override public void onError(String message) { main.post(() -> toast(message)); }
            });
        }
    }

    /** 读出选中的图片；读不出返回 null。 */
    static Bitmap readImage(Context ctx, Uri uri) {
        try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
            // decodeStream returns null for data it cannot decode. Open failures are caught below,
            // so callers only ever see null.
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            return null;
        }
    }

    private void setImage(Bitmap bm, String dataUrl) {
        imageDataUrl = dataUrl;
        // A null bitmap clears the preview and hides the row.
        preview.setImageBitmap(bm);
        previewRow.setVisibility(bm == null ? View.GONE : View.VISIBLE);
        updateSend();
    }

    private void setQuote(String text) {
        quote = text;
        quoteText.setText(text);
        quoteBar.setVisibility(text == null ? View.GONE : View.VISIBLE);
    }

    // ---- 长按操作 ----

    private void showActions(ChatMessage msg) {
        View v = getLayoutInflater().inflate(R.layout.dialog_message_actions, null);
        AlertDialog d = new AlertDialog.Builder(this).setView(v).create();
        v.findViewById(R.id.act_copy).setOnClickListener(x -> {
            d.dismiss();
            ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            cm.setPrimaryClip(ClipData.newPlainText("message", msg.text));
            toast("已复制");
        });
        v.findViewById(R.id.act_quote).setOnClickListener(x -> {
            d.dismiss();
            setQuote(msg.text);
        });
        View collect = v.findViewById(R.id.act_collect);
        // Only agent answers can be collected.
        collect.setVisibility(msg.isUser ? View.GONE : View.VISIBLE);
        collect.setOnClickListener(x -> {
            d.dismiss();
            collect(msg);
        });
        v.findViewById(R.id.act_delete).setOnClickListener(x -> {
            d.dismiss();
            delete(msg);
        });
        d.show();
    }

    /** 收录：智能体的回答连同它前面的用户问题。 */
    private void collect(ChatMessage answer) {
        String question = "";
        // This walks back to the nearest earlier user message. If there is none, the question is
        // sent empty.
        for (int i = messages.indexOf(answer) - 1; i >= 0; i--) {
            if (messages.get(i).isUser) {
                question = messages.get(i).text;
                break;
            }
        }
        KnowledgeApi.save(slug, Store.sessionId(slug), Store.accessToken(slug), Store.phone(), question, answer.text,
                new KnowledgeApi.Listener() {
                    @Override public void onSuccess(String msg) { main.post(() -> toast(msg)); }
                    @Override public void onError(String msg) { main.post(() -> toast(msg)); }
                });
    }

    private void delete(ChatMessage msg) {
        ChatOpsApi.deleteMessage(slug, Store.sessionId(slug), Store.accessToken(slug), Store.deviceId(), Store.phone(),
                msg.mid, new ChatOpsApi.Listener() {
                    @Override public void onDone(String m) {
                        main.post(() -> {
                            // The message may have left the list while the request ran, for
                            // example through a reload.
                            int i = messages.indexOf(msg);
                            if (i < 0) return;
                            messages.remove(i);
                            adapter.notifyItemRemoved(i);
                            saveCache();
                        });
                    }
                    @Override public void onError(String m) { main.post(() -> toast(m)); }
                });
    }

    // ---- 菜单：清空 ----

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.chat_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.action_clear) return super.onOptionsItemSelected(item);
        new AlertDialog.Builder(this)
                .setMessage("清空与该智能体的全部记录？")
                .setPositiveButton(R.string.confirm, (d, w) -> clear())
                .setNegativeButton(R.string.cancel, null)
                .show();
        return true;
    }

    private void clear() {
        ChatOpsApi.clear(slug, Store.sessionId(slug), Store.accessToken(slug), Store.deviceId(), Store.phone(),
                new ChatOpsApi.Listener() {
                    @Override public void onDone(String msg) {
                        main.post(() -> {
                            messages.clear();
                            adapter.notifyDataSetChanged();
                            // An empty cache string parses to an empty list in fromCache.
                            Store.setCachedHistory(slug, "");
                            toast(msg);
                        });
                    }
                    @Override public void onError(String msg) { main.post(() -> toast(msg)); }
                });
    }

    private void toast(String s) {
        Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onDestroy() {
        // This drops UI updates still queued on the handler. Posts made after this point still
        // run.
        main.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
