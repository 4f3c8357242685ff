package com.a0000.meetingscribe;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;

/**
 * 主 Activity：注册录音保活 Plugin + 处理 WebView 后退键。
 *
 * 后退键策略：
 *  - 用 OnBackPressedDispatcher 拦截，先让 WebView 回退历史，再询问 JS 是否消费；
 *  - JS 未在 ASK_JS_MS 内答复则超时降级退出。
 */
public class MainActivity extends BridgeActivity {

    private final Handler ui = new Handler(Looper.getMainLooper());
    private int backToken = 0;
    private static final long ASK_JS_MS = 300;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins must be registered before super.onCreate, which builds the bridge.
        registerPlugin(RecordingKeepAlivePlugin.class);
        super.onCreate(savedInstanceState);

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                Bridge bridge = getBridge();
                WebView wv = bridge != null ? bridge.getWebView() : null;

                // 兜底：bridge/webview 未就绪，直接走系统退出
                if (wv == null) {
                    leaveApp(this);
                    return;
                }

                // WebView 内部还有历史 → 走 WebView goBack（保留 SPA 路由的回退行为）
                if (wv.canGoBack()) {
                    wv.goBack();
                    return;
                }

                // Each back press takes a new token. Whichever path runs first, the JS callback or
                // the timeout, bumps it so the other path does nothing.
                int myToken = ++backToken;

                // 询问 JS：是否要把退出决策接管（如关掉弹框/菜单）
                // JS 端通过 window.__onBackPressed() 返回 true 表示已消费；未注册视为未消费
                try {
                    wv.evaluateJavascript(
                        "(window.__onBackPressed && window.__onBackPressed()) === true",
                        value -> {
                            // A stale token means the timeout already ran or a newer back press
                            // started, so this answer is dropped.
                            if (myToken != backToken) return; // 已被路径 B 抢先
                            backToken++; // 防止路径 B 后续回调
                            // evaluateJavascript hands back the JSON result as a string, so only
                            // the exact text "true" counts as consumed.
                            if ("true".equals(value)) return; // JS 消费了事件
                            // JS 没消费 → 退出 app
                            leaveApp(this);
                        }
                    );
                } catch (Throwable t) {
                    // evaluateJavascript 抛错时忽略，交给下面的超时降级退出
                }

                // 路径 B：超时降级（防 JS 不回调 / 卡死）
                ui.postDelayed(() -> {
                    if (myToken != backToken) return;
                    backToken++;
                    leaveApp(this);
                }, ASK_JS_MS);
            }
        });
    }

    /**
     * 退出/降级操作：
     *  - 录音或整理中 → moveTaskToBack 退到后台继续跑
     *  - 否则 → callback.setEnabled(false) + dispatcher.onBackPressed() 让系统处理
     */
    private void leaveApp(OnBackPressedCallback cb) {
        if (AppBusy.isBusy()) {
            Toast.makeText(this, "已退到后台，录音和整理继续跑", Toast.LENGTH_SHORT).show();
            // Busy state keeps the task alive in the background instead of finishing the activity.
            moveTaskToBack(true);
        } else {
            // The callback is disabled first so that onBackPressed reaches the system default
            // instead of looping back into this handler, then enabled again: from Android 12 the
            // system may only move the task back, and the user can return.
            cb.setEnabled(false);
            getOnBackPressedDispatcher().onBackPressed();
            cb.setEnabled(true);
        }
    }
}
