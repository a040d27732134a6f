/*
 * Robolectric tests that pin down the page-facing behaviour of JSCommonApi. Each test joins a
 * bridge through a WebView's JavaScript interface, calls it as a page would, then checks the demo
 * screen, title, account handler, activity or system service shadows. Many bridge methods post
 * their work to the main looper, so tests call runPosted before asserting those effects.
 * Assertions made before runPosted show which calls act at once. setUp gives every test a fresh
 * activity, screen and handler, and some tests call it again midway to start over.
 */
package com.evnetix.sdkweb.js;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import com.blankj.utilcode.util.DeviceUtils;
import com.evnetix.sdkweb.example.BridgeExample.DemoTitle;
import com.evnetix.sdkweb.example.BridgeExample.DemoUser;
import com.evnetix.sdkweb.example.BridgeExample.DemoWebView;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class JSCommonApiTest {
    private Activity activity;
    private DemoWebView screen;
    private DemoTitle title;
    private DemoUser user;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        screen = new DemoWebView();
        // The cast holds only while screen.titleView is still the DemoTitle created by
        // DemoWebView, so a test that swaps it must not rely on title.
        title = (DemoTitle) screen.titleView;
        user = new DemoUser();
    }

    /** Joins the bridge as the SDK's web screen does and hands back what the page reaches. */
    private JSCommonApi join(DemoWebView webScreen, DemoUser handler) {
        JSCommonApi api = new JSCommonApi(activity, webScreen);
        if (handler != null) {
            api.setIUserHandler(handler);
        }
        WebView webView = new WebView(activity);
        webView.addJavascriptInterface(api, "punkApi");
        // The WebView shadow records the interface by name, so this returns the bridge registered
        // just above.
        return (JSCommonApi) shadowOf(webView).getJavascriptInterface("punkApi");
    }

    private JSCommonApi page() {
        return join(screen, user);
    }

    /**
     * Posted main-looper tasks stay queued until this runs, as closesTheScreen shows by checking
     * before and after.
     */
    private static void runPosted() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets an activity of another app answer intents of this action, category and scheme (if any). */
    private ComponentName resolvable(String action, String category, String scheme) {
        ComponentName other = new ComponentName("com.other.app", "com.other.app.Main");
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(category);
        // Launcher intents carry no data, so their filter is left without a scheme.
        if (scheme != null) {
            filter.addDataScheme(scheme);
        }
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(other);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(other, filter);
        return other;
    }

    @Test
    public void probesForOneStringJsMethods() {
        // setTitle is the only name checked that answers "1". A bare name that is not JSON answers
        // "0", the same as an unsupported method.
        JSCommonApi page = page();
        assertEquals("1", page.isSupportMethod("{\"methodName\":\"setTitle\"}"));
        assertEquals("0", page.isSupportMethod("{\"methodName\":\"getToken\"}"));
        assertEquals("0", page.isSupportMethod("{\"methodName\":\"switchFloat\"}"));
        assertEquals("0", page.isSupportMethod("{\"methodName\":\"checkInstalled\"}"));
        assertEquals("0", page.isSupportMethod("setTitle"));
    }

    @Test
    public void readsDeviceAndSystem() {
        JSCommonApi page = page();
        assertEquals("andsdk", page.getEnvironment());
        assertEquals("android", page.getSysName());
        assertEquals(Build.VERSION.RELEASE, page.getSysVersion());
        assertEquals(Build.MODEL, page.getDeviceName());
        // Default qualifiers give a portrait configuration, which is reported as "1";
        // reportsLandscapeAsZero covers the other case.
        assertEquals("1", page.getScreenOrientation());
        // The trailing alternative in the pattern also accepts an empty string, so the test passes
        // whether or not a MAC is available.
        assertTrue(page.getMac().matches("([0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}|"));

        String deviceId = page.getDeviceId();
        assertFalse(deviceId.isEmpty());
        // Clearing DeviceUtils' static cache makes the next read find the id again from outside
        // memory, and it must match the first read.
        ReflectionHelpers.setStaticField(DeviceUtils.class, "udid", null); // the app restarts
        assertEquals(deviceId, page.getDeviceId());

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network is made the active network, so getNetworkType should report it
        // as NETWORK_WIFI.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals("NETWORK_WIFI", page.getNetworkType());
    }

    @Test
    public void readsMobileOnlyWhenAllowed() {
        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setLine1Number("13800000000");
        assertEquals("13800000000", page().getMobile());
        // Once the shadow denies the phone-state permission, getMobile is expected to answer an
        // empty string.
        shadowOf(tm).setReadPhoneStatePermission(false);
        assertEquals("", page().getMobile());
    }

    @Test
    @Config(qualifiers = "land")
    public void reportsLandscapeAsZero() {
        assertEquals("0", page().getScreenOrientation());
    }

    @Test
    public void readsAppAndOpensOtherApps() {
        // The version name is set on this app's own package info, which getVersionName then reads
        // back.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .versionName = "3.2.1";
        PackageInfo other = new PackageInfo();
        other.packageName = "com.other.app";
        shadowOf(activity.getPackageManager()).installPackage(other);
        // Makes the installed package launchable, so openApp has an activity to start.
        ComponentName main = resolvable(Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER, null);

        JSCommonApi page = page();
        assertEquals(activity.getPackageName(), page.getPackname());
        assertEquals("3.2.1", page.getVersionName());
        assertEquals("1.0", page.getJsSdkVersion());
        // Installation is answered as an int: 1 when present, 0 when absent.
        assertEquals(1, page.isInstallApplication("{\"packageName\":\"com.other.app\"}"));
        assertEquals(0, page.isInstallApplication("{\"packageName\":\"com.absent.app\"}"));

        page.openApp("com.other.app");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(main, started.getComponent());
        // openApp adds an int extra "type" of 1 to the launch intent.
        assertEquals(1, started.getIntExtra("type", 0));
        // A package that is not installed starts nothing.
        page.openApp("com.absent.app");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void answersMinusOneWithoutJsonOrPackageList() {
        JSCommonApi page = page();
        // -1 marks a query that failed, here a package name not wrapped in JSON, unlike 0 for a
        // package that is absent.
        assertEquals(-1, page.isInstallApplication("com.other.app"));
        // Removing this app's own package from the package manager also makes the lookup answer
        // -1.
        shadowOf(activity.getPackageManager()).deletePackage(activity.getPackageName());
        assertEquals(-1, page.isInstallApplication("{\"packageName\":\"com.other.app\"}"));
    }

    @Test
    public void closesTheScreen() {
        // closeWeb marks the screen closed at once but finishes the activity only in a posted
        // task, hence the two checks around runPosted.
        page().closeWeb();
        assertTrue(screen.closed);
        assertFalse(activity.isFinishing());
        runPosted();
        assertTrue(activity.isFinishing());

        // A fresh activity is needed because the previous one is already finishing.
        setUp();
        page().closeUI();
        runPosted();
        assertTrue(screen.closed && activity.isFinishing());

        setUp();
        page().closeApp();
        runPosted();
        assertTrue(screen.closed && activity.isFinishing());
    }

    @Test
    public void handsOffToOtherApps() {
        // Each hand-off needs an activity that resolves its scheme; handsOffNothingUnresolvedOrBad
        // shows that nothing starts without one.
        resolvable(Intent.ACTION_SENDTO, Intent.CATEGORY_DEFAULT, "smsto");
        resolvable(Intent.ACTION_DIAL, Intent.CATEGORY_DEFAULT, "tel");
        resolvable(Intent.ACTION_VIEW, Intent.CATEGORY_DEFAULT, "https");
        JSCommonApi page = page();
        page.sendSMS("{\"mobile\":\"10086\",\"content\":\"hi\"}");
        page.openPhone("{\"mobile\":\"10010\"}");
        page.outWeb("{\"url\":\"https://example.com/pay\"}");
        // All three hand-offs are posted, so the started intents appear only after the queue is
        // drained.
        runPosted();

        Intent view = shadowOf(activity).getNextStartedActivity(); // the latest first
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/pay", view.getDataString());
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:10010", dial.getDataString());
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:10086", sms.getDataString());
        // The message text travels in the sms_body extra, beside the smsto: data URI.
        assertEquals("hi", sms.getStringExtra("sms_body"));
    }

    @Test
    public void handsOffNothingUnresolvedOrBad() {
        // Only https views resolve here, so the SMS, dial and market intents have no target, and a
        // url that is not JSON is ignored.
        resolvable(Intent.ACTION_VIEW, Intent.CATEGORY_DEFAULT, "https");
        JSCommonApi page = page();
        page.sendSMS("{\"mobile\":\"10086\",\"content\":\"hi\"}");
        page.openPhone("{\"mobile\":\"10010\"}");
        page.outWeb("{\"url\":\"market://details\"}");
        page.outWeb("https://example.com");
        runPosted();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void setsTheTitleBar() {
        JSCommonApi page = page();
        // A bare "0" is accepted as well as {"type":n}. 0 maps to View.GONE and 1 to View.VISIBLE.
        page.setTitleVisibility("0");
        runPosted();
        assertEquals(View.GONE, title.visibility);
        page.setTitleVisibility("{\"type\":1}");
        runPosted();
        assertEquals(View.VISIBLE, title.visibility);
        page.setTitleVisibility("{\"type\":0}");
        page.setTitle("{\"title\":\"Pay\"}");
        page.setTitleColor("{\"color\":\"#FF0000\"}");
        runPosted();
        assertEquals(View.GONE, title.visibility);
        assertEquals("Pay", title.title);
        assertEquals("#FF0000", title.color);

        // JSON with a missing closing brace and a title that is not JSON both leave the earlier
        // values untouched.
        page.setTitleVisibility("{\"type\":1");
        page.setTitle("Pay again");
        runPosted();
        assertEquals(View.GONE, title.visibility);
        assertEquals("Pay", title.title);
    }

    @Test
    public void leavesTitleAndScreenWithoutTitleViewOrWebView() {
        // With no title bar, the title calls below must complete without error.
        screen.titleView = null;
        JSCommonApi page = page();
        page.setTitleVisibility("0");
        page.setTitle("{\"title\":\"Pay\"}");
        page.setTitleColor("{\"color\":\"#FF0000\"}");
        runPosted();

        // With no screen, orientation and status-bar requests change nothing, yet closeWeb still
        // finishes the activity.
        JSCommonApi noScreen = join(null, user);
        noScreen.setScreenOrientation("{\"orientation\":0}");
        noScreen.setStatusVisibility("{\"type\":0}");
        noScreen.closeWeb();
        runPosted();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void setsStatusBarAndOrientation() {
        JSCommonApi page = page();
        // type 0 sets FLAG_FULLSCREEN and type 1 clears it. orientation 0 requests landscape and 1
        // requests portrait, the same coding getScreenOrientation reports.
        page.setStatusVisibility("{\"type\":0}");
        page.setScreenOrientation("{\"orientation\":0}");
        runPosted();
        int fullscreen = WindowManager.LayoutParams.FLAG_FULLSCREEN;
        assertEquals(fullscreen, activity.getWindow().getAttributes().flags & fullscreen);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

        page.setStatusVisibility("{\"type\":1}");
        page.setScreenOrientation("{\"orientation\":1}");
        runPosted();
        assertEquals(0, activity.getWindow().getAttributes().flags & fullscreen);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }

    @Test
    public void copiesAndHints() {
        JSCommonApi page = page();
        // The clipboard is checked before runPosted, so copying happens at once; the toast from
        // showHint appears only after draining.
        page.copyString("{\"content\":\"invite-42\"}");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("invite-42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        page.showHint("{\"hint\":\"Saved\"}");
        runPosted();
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void storesPageContent() {
        JSCommonApi page = page();
        // Values go to the SharedPreferences file named by JSCommonApi.SP_NAME, readable outside
        // the bridge.
        page.saveContent("{\"key\":\"level\",\"value\":\"7\"}");
        assertEquals("7", page.getContent("{\"key\":\"level\"}"));
        assertEquals("7", activity.getSharedPreferences(JSCommonApi.SP_NAME, Context.MODE_PRIVATE)
                .getString("level", null));
        // A missing key or a request that is not JSON both answer an empty string.
        assertEquals("", page.getContent("{\"key\":\"gold\"}"));
        assertEquals("", page.getContent("level"));
        // A save that is not JSON is ignored, so the stored 7 remains.
        page.saveContent("level=8");
        assertEquals("7", page.getContent("{\"key\":\"level\"}"));
        page.cleanContent();
        assertEquals("", page.getContent("{\"key\":\"level\"}"));
    }

    @Test
    public void forwardsAccountActions() {
        JSCommonApi page = page();
        page.setIdentify("id-card");
        page.notifyOpenChat();
        page.switchFloat(1);
        page.completeAuth();
        page.switchLittleAccount();
        page.resetToken();
        page.logout();
        page.changeAccount();
        page.selectAccountLogin("alice", "secret");
        page.autoLogin(true);
        page.setToken("token-2");
        // Only setToken reaches the handler at once; the other actions are posted.
        assertEquals(Collections.singletonList("setToken token-2"), user.calls);
        runPosted();
        // After draining, the posted actions arrive in the order they were called, after the
        // already-delivered setToken.
        assertEquals(Arrays.asList("setToken token-2", "authIdentify id-card", "notifyOpenChat", "switchFloat 1",
                "completeAuth", "switchLittleAccount", "resetToken", "logout", "changeAccount",
                "selectAccountLogin alice secret", "autoLogin true"), user.calls);
    }

    @Test
    public void answersAccountDataFromHandlerOrDefaults() {
        JSCommonApi page = page();
        assertEquals("rsa-key", page.getRsaKey());
        assertEquals("token-1", page.getToken());
        assertEquals("app-1", page.getAppId());
        assertEquals("client-1", page.getClientId());
        assertEquals("client-key", page.getClientKey());
        assertEquals("agent-1", page.getAgent());
        assertEquals("{\"role\":\"knight\"}", page.getRoleInfo());
        assertFalse(page.getAutoLogin());
        assertEquals("V3.0.0", page.getSdkVersion());

        // Without a handler, every string getter answers "", getAutoLogin answers true, and the
        // SDK version falls back to "V2.1.0".
        JSCommonApi alone = join(screen, null);
        for (String answer : new String[] {alone.getRsaKey(), alone.getToken(), alone.getAppId(),
                alone.getClientId(), alone.getClientKey(), alone.getAgent(), alone.getRoleInfo()}) {
            assertEquals("", answer);
        }
        assertTrue(alone.getAutoLogin());
        assertEquals("V2.1.0", alone.getSdkVersion());
    }

    @Test
    public void doesNothingOnAccountActionsWithoutHandler() {
        // These actions must complete without a handler, including any posted work drained by
        // runPosted.
        JSCommonApi alone = join(screen, null);
        alone.setIdentify("id-card");
        alone.switchFloat(1);
        alone.setToken("token-2");
        runPosted();
        assertTrue(user.calls.isEmpty());
    }
}
