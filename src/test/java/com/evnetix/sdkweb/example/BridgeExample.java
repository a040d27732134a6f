/*
 * Runs a bridge the way an SDK web screen would. It builds a JSCommonApi over a demo screen and a
 * recording account handler, registers it on a WebView under punkApi, then calls it from a
 * separate looper thread as page script would. The demo types below keep what the bridge pushes
 * into them, and JSCommonApiTest reuses them for its assertions. Work the bridge posts to the main
 * looper reaches the handler's call list only after the main looper is idled.
 */
package com.evnetix.sdkweb.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.evnetix.sdkweb.js.JSCommonApi;
import com.evnetix.sdkweb.view.ITitleView;
import com.evnetix.sdkweb.view.IUserHandler;
import com.evnetix.sdkweb.view.IWebView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * An SDK's web screen joining the bridge, run under Robolectric: mvn -B -q test -Dtest=BridgeExample
 */
@RunWith(RobolectricTestRunner.class)
public class BridgeExample {

    /** The screen's title bar: keeps what the page set. */
    public static class DemoTitle implements ITitleView {
        /**
         * Starts VISIBLE with empty strings, so an assertion can tell a change made by the page
         * from the initial state.
         */
        public int visibility = View.VISIBLE;
        public String title = "";
        public String color = "";

        @Override public void setVisibility(int visibility) { this.visibility = visibility; }
        @Override public void setTitle(String title) { this.title = title; }
        @Override public void setTitleColor(String color) { this.color = color; }
    }

    /**
     * Records a close request in closed and exposes a swappable titleView, which tests set to null
     * to check that the bridge tolerates a missing title bar.
     */
    public static class DemoWebView implements IWebView {
        public ITitleView titleView = new DemoTitle();
        public boolean closed;

        @Override public void markUiClose() { closed = true; }
        @Override public ITitleView getTitleView() { return titleView; }
    }

    /** The screen's account side: answers the page, and notes each action the page asks for. */
    public static class DemoUser implements IUserHandler {
        /**
         * Each void callback appends its name and arguments here, in arrival order, so tests can
         * compare the whole sequence at once.
         */
        public final List<String> calls = new ArrayList<>();

        @Override public void authIdentify(String identify) { calls.add("authIdentify " + identify); }
        @Override public void notifyOpenChat() { calls.add("notifyOpenChat"); }
        @Override public void switchFloat(int type) { calls.add("switchFloat " + type); }
        @Override public String getRsaKey() { return "rsa-key"; }
        @Override public void completeAuth() { calls.add("completeAuth"); }
        @Override public String getToken() { return "token-1"; }
        @Override public String getAppId() { return "app-1"; }
        @Override public String getClientId() { return "client-1"; }
        @Override public String getClientKey() { return "client-key"; }
        @Override public void setToken(String token) { calls.add("setToken " + token); }
        @Override public void switchLittleAccount() { calls.add("switchLittleAccount"); }
        @Override public void resetToken() { calls.add("resetToken"); }
        @Override public void logout() { calls.add("logout"); }
        @Override public String getAgent() { return "agent-1"; }
        @Override public void changeAccount() { calls.add("changeAccount"); }
        @Override public void selectAccountLogin(String account, String password) {
            calls.add("selectAccountLogin " + account + " " + password);
        }
        @Override public String getRoleInfo() { return "{\"role\":\"knight\"}"; }
        @Override public void autoLogin(boolean autoLogin) { calls.add("autoLogin " + autoLogin); }
        /**
         * false and "V3.0.0" differ from what the bridge answers with no handler (true and
         * "V2.1.0"), so a test can tell which side produced the value.
         */
        @Override public boolean getAutoLogin() { return false; }
        @Override public String getSdkVersion() { return "V3.0.0"; }
    }

    @Test
    public void run() throws InterruptedException {
        // setup() drives the activity to its resumed state, which the bridge needs for starting
        // intents and changing the window.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WebView webView = new WebView(activity);
        DemoUser user = new DemoUser();
        JSCommonApi bridge = new JSCommonApi(activity, new DemoWebView());
        // The handler is set before the bridge is registered, so every call from the page sees it.
        bridge.setIUserHandler(user);
        webView.addJavascriptInterface(bridge, "punkApi");

        // the page's script calls the bridge on WebView's background thread
        final JSCommonApi page = (JSCommonApi) shadowOf(webView).getJavascriptInterface("punkApi");
        // A named HandlerThread puts the calls off the main thread, so anything the bridge posts
        // to the main looper stays queued until it is idled below.
        HandlerThread javaBridge = new HandlerThread("JavaBridge");
        javaBridge.start();
        new Handler(javaBridge.getLooper()).post(() -> {
            System.out.println("getSysName: " + page.getSysName());
            System.out.println("getDeviceId: " + page.getDeviceId());
            System.out.println("getPackname: " + page.getPackname());
            System.out.println("getToken: " + page.getToken());
            page.logout();
            page.saveContent("{\"key\":\"level\",\"value\":\"7\"}");
            System.out.println("getContent level: " + page.getContent("{\"key\":\"level\"}"));
        });
        // quitSafely still delivers the runnable already queued before the looper stops, and join
        // waits for it to finish.
        javaBridge.quitSafely();
        javaBridge.join();
        // Idling runs the tasks the bridge posted, such as the logout forwarding; without this
        // step user.calls would still be empty.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("handler received: " + user.calls);
    }
}
