/*
 * Runs the launch screen: it sets up storage, notification permission, the message service and
 * poller, then fetches the agent list behind a splash. Three main-thread callbacks (the fetch
 * result, a minimum-splash timer and a safety timer) each set flags and call maybeOpenChat. That
 * method acts only once the splash time has passed and the fetch has a result. An error or an
 * empty list shows a toast and closes the app; otherwise the chosen agent's chat opens and this
 * screen finishes.
 */
package com.selreria.chat;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.selreria.chat.api.AgentsApi;
import com.selreria.chat.data.Store;
import com.selreria.chat.model.Agent;

/**
 * Launcher 占位页：仅"拉到 agents 列表"才跳进聊天页。
 *
 * 开屏流程：
 *   · best-effort 拉 agents 列表（数据先拿到）
 *   · 同时铺一张占位（splash_bg）
 *   · splash 最短停留时长到了（SPLASH_MS）且 agents 也拿到了 → 才跳
 *   · 加鲁棒性：
 *       - SAFETY_MS 兜底（网络卡死也不超过此时间）
 *       - 拉 agents 失败 → Toast 提示网络无法连接，结束 app
 */
public class MainActivity extends AppCompatActivity {

    /** 开屏至少停留多久，避免一闪而过 */
    private static final long SPLASH_MS = 3500;
    /** 总安全超时：不论任何事都在这个时间后至多跳走（兜底网络卡死） */
    private static final long SAFETY_MS = 15000;

    /**
     * Every flag change goes through this main-looper handler, so fetch callbacks from any thread
     * cannot race the timers.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    /** splash 最短停留已到 */
    private boolean splashDone = false;
    /** 已尝试拉 agents（含失败）—— 拉到或失败都算"得到结论" */
    private boolean agentsDone = false;
    /** 拉到的目标 agent（成功情形） */
    private Agent pendingAgent = null;
    /** 失败原因（非 null 表示要 toast + finish） */
    private String pendingError = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context outlives this activity, which finishes right after the splash.
        Store.init(getApplicationContext());

        // Android 13+ 申请通知权限
        if (android.os.Build.VERSION.SDK_INT >= 33) {
            if (checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                // The request is asynchronous; the splash flow below does not wait for the user's
                // answer.
                requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 100);
            }
        }
        // 启动 DmService（8.0+ 以前台 service 方式）
        try {
            Intent svc = new Intent(this, DmService.class);
            // API 26 and above need startForegroundService; any exception is swallowed so the
            // splash still proceeds.
            if (android.os.Build.VERSION.SDK_INT >= 26) startForegroundService(svc);
            else startService(svc);
        } catch (Exception ignored) {}
        // 私信轮询：APP 打开就起定时器
        DmPoller.start(this);
        // 旧版本地头像数据的一次性迁移
        com.selreria.chat.util.AvatarUpload.migrateLegacy(this);

        setContentView(R.layout.activity_main);

        // 1) 拉 agents：拿到立即尝试跳转判断
        AgentsApi.fetch(new AgentsApi.Listener() {
            @Override
            public void onAgents(java.util.List<Agent> agents) {
                main.post(() -> {
                    agentsDone = true;
                    // An empty list is treated as a failure, so defaultAgent, whose get(0) would
                    // throw on an empty list, is never reached with one.
                    if (agents.isEmpty()) {
                        pendingError = getString(R.string.network_err);
                    } else {
                        pendingAgent = defaultAgent(agents);
                    }
                    maybeOpenChat();
                });
            }
            @Override
            public void onError(String msg) {
                main.post(() -> {
                    agentsDone = true;
                    pendingError = msg;
                    maybeOpenChat();
                });
            }
        });

        // 2) 开屏最短停留 SPLASH_MS
        main.postDelayed(() -> {
            splashDone = true;
            maybeOpenChat();
        }, SPLASH_MS);

        // 3) 安全超时兜底：网络卡死也最多停留 SAFETY_MS
        main.postDelayed(() -> {
            // If the fetch has not answered by 15 s, a network error is forced; an earlier result,
            // success or failure, is kept.
            if (!agentsDone) {
                agentsDone = true;
                pendingError = getString(R.string.network_err);
            }
            splashDone = true;
            maybeOpenChat();
        }, SAFETY_MS);
    }

    /** 两个条件全满足才动：splash 停留 && agents 拿到结论（成功/失败）*/
    private void maybeOpenChat() {
        // Late callbacks can still arrive after finish(); this stops a second toast or a second
        // chat launch.
        if (isFinishing() || isDestroyed()) return;
        if (!splashDone || !agentsDone) return;
        // The error is checked first, so it wins over any chosen agent.
        if (pendingError != null) {
            toast(pendingError);
            finish();
            return;
        }
        if (pendingAgent != null) openChat(pendingAgent);
    }

    @Override
    protected void onDestroy() {
        // Drops both pending timers so neither runs after the activity is gone.
        main.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void openChat(Agent a) {
        startActivity(chatIntent(this, a));
        finish();
    }

    /** 打开某个 agent 聊天页的 Intent（联系人页也用）。 */
    static Intent chatIntent(android.content.Context ctx, Agent a) {
        Intent it = new Intent(ctx, ChatActivity.class);
        it.putExtra("agent_id",      a.id);
        it.putExtra("slug",          a.slug);
        it.putExtra("name",          a.name);
        it.putExtra("welcome",       a.welcomeMsg);
        it.putExtra("auth",          a.authEnabled);
        it.putExtra("avatar_url",    a.avatarUrl);
        return it;
    }

    /** 选默认 agent：优先 isDefault，找不到再用列表第一个 */
    private static Agent defaultAgent(java.util.List<Agent> agents) {
        // The first agent with isDefault wins. For [A, B(default), C(default)] the result is B,
        // and with no default it is A. The caller must pass a non-empty list.
        for (Agent a : agents) if (a.isDefault) return a;
        return agents.get(0);
    }

    private void toast(String s) {
        android.widget.Toast.makeText(this, s, android.widget.Toast.LENGTH_SHORT).show();
    }

    /** 获得焦点时隐藏系统栏（全屏） */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) hideSystemBars();
    }
    private void hideSystemBars() {
        try {
            // Content is drawn edge to edge and the bars come back briefly on a swipe; failures
            // are ignored so fullscreen never crashes the splash.
            androidx.core.view.WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
            androidx.core.view.WindowInsetsControllerCompat ctl =
                    androidx.core.view.WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
            ctl.hide(androidx.core.view.WindowInsetsCompat.Type.systemBars());
            ctl.setSystemBarsBehavior(androidx.core.view.WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        } catch (Exception ignored) {}
    }
}
