/*
 * Renders chat messages in a RecyclerView, choosing a user or assistant layout from each message's
 * isUser flag. User rows show the saved avatar from Store and the text. Assistant rows show the
 * name and avatar given to setAgentInfo, the formatted time, and either animated loading dots or
 * the text. The dots run on a main-thread Handler whose current Runnable is kept on the holder,
 * and every rebind or recycle stops it first. For the same reason, long-press listeners are set or
 * cleared on every bind.
 */
package com.selreria.chat.ui;

import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selreria.chat.R;
import com.selreria.chat.data.Store;
import com.selreria.chat.model.ChatMessage;
import com.selreria.chat.util.AvatarLoader;
import com.selreria.chat.util.TextRenderer;
import com.selreria.chat.util.TimeUtil;

import java.util.List;

/**
 * 消息适配器：用户消息与助手消息使用不同布局。
 * 助手消息仍在生成且没有文字时显示加载点，有文字后显示文字。
 */
public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.VH> {

    /**
     * Receives the pressed row view and its message; listeners are attached at bind time, so a
     * callback set later reaches only rows bound after that.
     */
    public interface OnLongPress { void onLongPress(View anchor, ChatMessage msg); }
    public interface OnAvatarLongPress { void onLongPress(); }
    private OnLongPress onLongPress;
    private OnAvatarLongPress onAvatarLongPress;

    private static final int TYPE_USER = 0;
    private static final int TYPE_ASSISTANT = 1;

    private final List<ChatMessage> list;
    /**
     * These stay empty until setAgentInfo runs, so assistant rows bound earlier show a blank name.
     */
    private String agentAvatar = "";
    private String agentName = "";

    public MessageAdapter(List<ChatMessage> list) { this.list = list; }

    public void setOnLongPress(OnLongPress l) { this.onLongPress = l; }
    public void setOnAvatarLongPress(OnAvatarLongPress l) { this.onAvatarLongPress = l; }

    /** 设置当前会话的 AI 信息（头像、名称），供助手消息使用。 */
    public void setAgentInfo(String avatarUrl, String name) {
        this.agentAvatar = avatarUrl == null ? "" : avatarUrl;
        this.agentName = (name == null || name.isEmpty()) ? "智能体" : name;
    }

    @Override public int getItemViewType(int position) {
        return list.get(position).isUser ? TYPE_USER : TYPE_ASSISTANT;
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        int resId = (viewType == TYPE_USER) ? R.layout.item_msg_user : R.layout.item_msg_assistant;
        View v = LayoutInflater.from(parent.getContext()).inflate(resId, parent, false);
        return new VH(v);
    }

    @Override public void onBindViewHolder(VH h, int position) {
        ChatMessage msg = list.get(position);
        if (msg.isUser) {
            bindMyAvatar(h.avatar);
            // findViewById returns null for views the inflated layout lacks, hence the null
            // checks; on user rows the time, nick and loading bubble are hidden.
            if (h.time != null) h.time.setVisibility(View.GONE);
            if (h.nick != null) h.nick.setVisibility(View.GONE);
            if (h.loadingBubble != null) h.loadingBubble.setVisibility(View.GONE);
            if (h.text != null) {
                h.text.setVisibility(View.VISIBLE);
                h.text.setText(msg.text);
            }
        } else {
            if (h.nick != null) h.nick.setText(agentName);
            if (h.time != null) h.time.setText(TimeUtil.fmt(msg.createdAt));
            AvatarLoader.load(h.avatar.getContext(), agentAvatar, h.avatar, false);
            String raw = msg.text == null ? "" : msg.text;
            // Dots show only while the reply is still generating and nothing has arrived:
            // streaming with text "" shows dots, streaming with "Hi" shows "Hi", and a finished
            // message with empty text shows the empty text.
            boolean loading = msg.streaming && raw.isEmpty();
            // 加载点
            if (h.loadingBubble != null) {
                h.loadingBubble.setVisibility(loading ? View.VISIBLE : View.GONE);
                if (loading) {
                    startDotsAnimation(h);
                } else {
                    // Runs even when not loading, so a holder reused from a streaming message
                    // stops its old ticks.
                    stopDotsAnimation(h);
                }
            }
            // 文字：揭示动画期间显示纯文本，否则渲染并预加载图片
            if (h.text != null) {
                h.text.setVisibility(loading ? View.GONE : View.VISIBLE);
                if (!loading) {
                    if (msg.revealing) {
                        // While revealing, raw text is shown without rendering and no images are
                        // preloaded.
                        h.text.setText(raw);
                    } else {
                        h.text.setText(TextRenderer.render(h.text.getContext(), raw));
                        // When images finish loading, the text is rendered again so they appear,
                        // but only if the holder is still bound to this message.
                        TextRenderer.preloadImages(h.text.getContext(), raw, () -> {
                            int p = h.getBindingAdapterPosition();
                            // NO_POSITION covers a holder that is no longer attached to any item;
                            // == compares by identity, so an equal but separate message object
                            // does not count.
                            if (p != RecyclerView.NO_POSITION && list.get(p) == msg)
                                h.text.setText(TextRenderer.render(h.text.getContext(), raw));
                        });
                    }
                }
            }
        }
        // 长按
        if (onLongPress != null) {
            // Returning true consumes the long press, so no click fires after it.
            h.itemView.setOnLongClickListener(v -> { onLongPress.onLongPress(v, msg); return true; });
        } else {
            // Cleared because holders are reused and could keep a listener from an earlier bind.
            h.itemView.setOnLongClickListener(null);
        }
        // 我的头像长按
        if (onAvatarLongPress != null && msg.isUser) {
            h.avatar.setOnLongClickListener(v -> { onAvatarLongPress.onLongPress(); return true; });
        } else {
            // Assistant rows and an unset callback both clear the avatar listener, for the same
            // reuse reason.
            h.avatar.setOnLongClickListener(null);
        }
    }

    /**
     * Stops the dots so that no pending tick keeps updating a holder that has gone back to the
     * pool.
     */
    @Override public void onViewRecycled(VH h) {
        super.onViewRecycled(h);
        stopDotsAnimation(h);
    }

    // 主线程定时刷新加载点文本
    private final Handler dotsHandler = new Handler(Looper.getMainLooper());

    private void startDotsAnimation(VH h) {
        // Stopping first keeps at most one tick queued per holder.
        stopDotsAnimation(h);
        if (h.loadingBubble == null) return;
        final String[] frames = {"∙", "∙ ∙", "∙ ∙ ∙"};
        // A one-element array lets the anonymous Runnable change its counter, because captured
        // locals must be effectively final.
        final int[] idx = {0};
        Runnable r = new Runnable() {
            public void run() {
                if (h.loadingBubble == null) return;
                h.loadingBubble.setText(frames[idx[0] % 3]);
                // idx cycles 0, 1, 2, 0. frames[0] is set before the first tick and that tick
                // shows frames[0] again, so the single dot stays for 800 ms; after that each frame
                // lasts 400 ms.
                idx[0] = (idx[0] + 1) % 3;
                // Reposts itself, so the loop keeps running until stopDotsAnimation removes it.
                dotsHandler.postDelayed(this, 400);
            }
        };
        h.dotsTick = r;
        h.loadingBubble.setText(frames[0]);
        h.loadingBubble.getPaint().setFakeBoldText(true);
        dotsHandler.postDelayed(r, 400);
    }

    private void stopDotsAnimation(VH h) {
        if (h.dotsTick != null) {
            dotsHandler.removeCallbacks(h.dotsTick);
            h.dotsTick = null;
        }
    }

    @Override public int getItemCount() { return list.size(); }

    private void bindMyAvatar(ImageView iv) {
        // Reads Store, so Store.init must have run before any user row is bound.
        AvatarLoader.loadSquare(iv.getContext(), Store.myAvatarUrl(), iv, "我", Store.myUid());
    }

    static class VH extends RecyclerView.ViewHolder {
        ImageView avatar;
        TextView nick, time, text, loadingBubble;

        /**
         * The Runnable currently queued for this holder's dots, or null; only startDotsAnimation
         * and stopDotsAnimation change it.
         */
        Runnable dotsTick;
        VH(View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.avatar);
            nick = itemView.findViewById(R.id.nick);
            time = itemView.findViewById(R.id.time);
            text = itemView.findViewById(R.id.text);
            loadingBubble = itemView.findViewById(R.id.loading_bubble);
        }
    }
}
