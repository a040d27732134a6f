/*
 * Connects a web page's JavaScript to the Android activity that hosts it. Each
 * @JavascriptInterface method can be called from script, and most of them take a JSON string and
 * read one field with optString or optInt. The WebView calls these methods on a background thread,
 * so any work that touches UI, starts an activity or reaches the user handler is posted to
 * mainHandler and runs later on the main thread. Getters answer right away on the calling thread.
 * Account and token calls go to an IUserHandler that is installed later, and until then they do
 * nothing or return a default. Key-value data from the page is kept in the private
 * SharedPreferences file named by SP_NAME.
 */
package com.evnetix.sdkweb.js;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.BarUtils;
import com.blankj.utilcode.util.DeviceUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.NetworkUtils;

import com.evnetix.sdkjar.util.NotProguard;
import com.evnetix.sdkjar.util.PunkPhoneUtil;
import com.evnetix.sdkweb.view.ITitleView;
import com.evnetix.sdkweb.view.IUserHandler;
import com.evnetix.sdkweb.view.IWebView;

import java.lang.reflect.Method;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class JSCommonApi {
    /**
     * Reported by getJsSdkVersion as the version of this bridge, separate from the value
     * getSdkVersion gets from the user handler.
     */
    public static final String JS_VERSION          = "1.0";

    /**
     * Shared by saveContent, getContent and cleanContent; cleanContent wipes every key in this
     * file, not only one key.
     */
    public static final String SP_NAME          = "jsdata";
    private Activity             activity;
    private IWebView webView;
    /**
     * Bound to the main looper, so posted runnables run after the JS call has already returned;
     * their effects can never show up in that call's return value.
     */
    private final Handler        mainHandler    = new Handler(Looper.getMainLooper());
    /**
     * Stays null until setIUserHandler is called. Most methods check it before posting, so a call
     * made while it is null is silently dropped.
     */
    private IUserHandler userHandler;

    /**
     * 新建一个注入到JS中的代理
     */
    @NotProguard
    public JSCommonApi(Activity activity, IWebView webView) {
        // Kept for the object's lifetime and used for resources, system services, starting intents
        // and finishing; unlike the other fields, it is used without any null check.
        this.activity = activity;
        this.webView = webView;

    }

    /**
     * Can be called after construction; bridge calls made before then fall back to no-ops or empty
     * defaults.
     */
    @NotProguard
    public void setIUserHandler(IUserHandler userHandler){
        this.userHandler = userHandler;
    }

    @JavascriptInterface
    public void setIdentify(final String identify) {
        // The identify string is forwarded unchanged on the main thread, and only when a handler
        // is already installed at the time of the call.
        LogUtils.d("punk_sdk", "setIdentify:" + identify);
        if (userHandler != null){
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    userHandler.authIdentify(identify);
                }
            });
        }
    }

    /**
     * 检查是否存在可用一个字符串参数调用的指定名称的JS方法，存在返回"1"，否则返回"0"
     */
    @JavascriptInterface
    public String isSupportMethod(String json) {
        // Takes {"methodName":"setTitle"} and returns "1". Both {"methodName":"closeWeb"} (the
        // method takes no argument) and invalid JSON (caught below) return "0". A missing key
        // gives "" from optString, which matches no method.
        LogUtils.d("punk_sdk", "isSupportMethod:" + json);
        try {
            JSONObject jsonObject = new JSONObject(json);
            String methodName = jsonObject.optString("methodName");
            if (hasJsMethod(methodName)) {
                return "1";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "0";
    }

    private boolean hasJsMethod(String methodName) {
        // getMethods also returns inherited public methods, and the annotation test removes those
        // along with public helpers. Because isAssignableFrom accepts String or any supertype of
        // it, an Object parameter would also count. The return type is ignored, so
        // isInstallApplication(String), which returns int, counts as supported. switchFloat(int)
        // and the two-argument selectAccountLogin do not.
        for (Method method : getClass().getMethods()) {
            Class<?>[] params = method.getParameterTypes();
            if (method.getName().equals(methodName)
                    && method.isAnnotationPresent(JavascriptInterface.class)
                    && params.length == 1
                    && params[0].isAssignableFrom(String.class)) {
                return true;
            }
        }
        return false;
    }

    @JavascriptInterface
    public String getScreenOrientation() {
        LogUtils.d("punk_sdk", "getScreenOrientation");
        //获取当前横竖屏
        return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? "1" : "0";
    }

    @JavascriptInterface
    public String getEnvironment() {
        LogUtils.d("punk_sdk", "getEnvironment = andsdk");
        return "andsdk";
    }

    @JavascriptInterface
    public void notifyOpenChat() {
        if (userHandler != null){
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    userHandler.notifyOpenChat();
                }
            });
        }
    }

    @JavascriptInterface
    public void closeWeb() {
        LogUtils.d("punk_sdk", "closeWeb");
        // markUiClose runs right away on the bridge thread, while finish is posted, so the web
        // view is flagged before the activity actually finishes.
        if (webView != null){
            webView.markUiClose();
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                activity.finish();
            }
        });

    }

    @JavascriptInterface
    public String getDeviceId() {
        // Returned as-is on the bridge thread; whatever PunkPhoneUtil yields, including null,
        // reaches script.
        String deviceId = PunkPhoneUtil.getDeviceId();
        LogUtils.d("punk_sdk", "getDeviceId:" + deviceId);
        return deviceId;
    }

    @JavascriptInterface
    public String getMac() {
        String macAddress = DeviceUtils.getMacAddress();
        LogUtils.d("punk_sdk", "getMac:" + macAddress);
        return macAddress;
    }

    @JavascriptInterface
    public void sendSMS(final String json) {
        LogUtils.d("punk_sdk", "sendSMS:" + json);
        // Opens an SMS composer for the number with the text prefilled. Without "mobile" the URI
        // is just "smsto:". The resolveActivity check skips startActivity when no app handles the
        // intent, which avoids ActivityNotFoundException.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    String mobile = jsonObject.optString("mobile");
                    String content = jsonObject.optString("content");

                    Uri smsToUri = Uri.parse("smsto:" + mobile);
                    Intent intent = new Intent(Intent.ACTION_SENDTO, smsToUri);
                    intent.putExtra("sms_body", content);
                    if (intent.resolveActivity(activity.getPackageManager()) != null) {
                        activity.startActivity(intent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @JavascriptInterface
    public void openPhone(final String json) {
        LogUtils.d("punk_sdk", "openPhone:" + json);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    String mobile = jsonObject.optString("mobile");
                    // ACTION_DIAL only fills in the dialer and does not place the call. An empty
                    // mobile opens the dialer with no number.
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + mobile));
                    if (intent.resolveActivity(activity.getPackageManager()) != null) {
                        activity.startActivity(intent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @JavascriptInterface
    public void switchFloat(final int type) {
        LogUtils.d("punk_sdk", "switchFloat:" + type);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Unlike the other handler calls, the null check happens inside the runnable, so a
                // handler installed between the call and the run is still used.
                if (userHandler != null){
                    userHandler.switchFloat(type);
                }
            }
        });

    }

    @JavascriptInterface
    public String getRsaKey() {
        LogUtils.d("punk_sdk", "getRsaKey:");
        // Runs on the bridge thread rather than the main thread, so the handler's getRsaKey must
        // tolerate being called off the UI thread; the same holds for getToken, getAppId,
        // getClientId, getClientKey, getAgent, getRoleInfo and getAutoLogin.
        if (userHandler != null){
            return userHandler.getRsaKey();
        }else {
            return "";
        }
    }

    @JavascriptInterface
    public void outWeb(final String json) {
        LogUtils.d("punk_sdk", "outWeb:" + json);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    String url = jsonObject.optString("url");

                    // The page supplies any URI string, and it is handed to whichever app claims
                    // ACTION_VIEW for it. When none does, only an error is logged.
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    if (intent.resolveActivity(activity.getPackageManager()) != null) {
                        activity.startActivity(intent);
                    } else {
                        Log.e("", "not exists");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @JavascriptInterface
    public void setTitleVisibility(final String visibility) {
        Log.d("punk_sdk", "setTitleVisibility:" + visibility);
        if (webView != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    ITitleView titleBar = webView.getTitleView();
                    if (titleBar == null){
                        return;
                    }
                    // The literal "0" hides the bar. Anything else is parsed as JSON: {"type":1}
                    // shows it, and any other type, or a missing one (optInt gives 0), hides it. A
                    // plain "1" fails to parse, so the exception is caught and visibility stays
                    // unchanged.
                    if (visibility.equals("0")) {
                        titleBar.setVisibility(View.GONE);
                    } else {
                        try {
                            JSONObject jsonObject = new JSONObject(visibility);
                            int jsType = jsonObject.optInt("type");
                            titleBar.setVisibility(jsType == 1 ? View.VISIBLE : View.GONE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }
            });

        }
    }

    @JavascriptInterface
    public void setStatusVisibility(final String json) {
        LogUtils.d("punk_sdk", "setStatusVisibility:" + json);
        if (webView != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject jsonObject = new JSONObject(json);
                        int type = jsonObject.optInt("type");
                        // type 1 shows the status bar, and any other value, including a missing
                        // type, hides it. The webView check guards this even though only the
                        // activity is used.
                        BarUtils.setStatusBarVisibility(activity, type == 1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });


        }
    }

    @JavascriptInterface
    public void saveToAlbum() {
        LogUtils.d("punk_sdk", "saveToAlbum:");
        if (webView != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {

                }
            });


        }
    }

    @JavascriptInterface
    public void setTitle(final String json) {
        LogUtils.d("punk_sdk", "setTitle:" + json);
        if (webView != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject jsonObject = new JSONObject(json);
                        // A missing "title" sets an empty title. The title view is looked up when
                        // the runnable runs, because it may be null, in which case nothing
                        // happens.
                        String title = jsonObject.optString("title");
                        ITitleView titleBar = webView.getTitleView();
                        if (titleBar != null){
                            titleBar.setTitle(title);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });


        }
    }

    @JavascriptInterface
    public void setTitleColor(final String json) {
        LogUtils.d("punk_sdk", "setTitleColor:" + json);
        if (webView != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject jsonObject = new JSONObject(json);
                        // The color string is passed on unparsed, so its format is up to the
                        // ITitleView implementation.
                        String color = jsonObject.optString("color");
                        ITitleView titleBar = webView.getTitleView();
                        if (titleBar != null){
                            titleBar.setTitleColor(color);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });


        }
    }

    @JavascriptInterface
    public void setScreenOrientation(final String json) {
        LogUtils.d("punk_sdk", "setScreenOrientation:" + json);
        if (webView != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject jsonObject = new JSONObject(json);
                        int orientation = jsonObject.optInt("orientation");
                        // orientation 1 locks portrait, and anything else, including a missing
                        // value read as 0, locks landscape. This matches getScreenOrientation's 1
                        // = portrait, so its result can be sent straight back here.
                        int ori = orientation == 1 ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT :
                                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                        activity.setRequestedOrientation(ori);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });


        }
    }

    @JavascriptInterface
    public void copyString(String json) {
        LogUtils.d("punk_sdk", "copyString:" + json);
        try {
            JSONObject jsonObject = new JSONObject(json);
            String content = jsonObject.optString("content");
            // Runs directly on the bridge thread without posting; the clip is plain text labelled
            // "text".
            ClipboardManager cmb = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            cmb.setPrimaryClip(ClipData.newPlainText("text", content));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @JavascriptInterface
    public String getMobile() {
        LogUtils.d("punk_sdk", "getMobile:");
        try {
            TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
            // getLine1Number may return null or an empty string. If the phone-state permission is
            // missing, it throws SecurityException, which is caught and turned into "".
            return tm.getLine1Number();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    @JavascriptInterface
    public String getPackname() {
        LogUtils.d("punk_sdk", "getPackname:");
        try {
            return activity.getApplication().getPackageName();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    @JavascriptInterface
    public String getVersionName() {
        LogUtils.d("punk_sdk", "getVersionName:");
        return AppUtils.getAppVersionName();
    }

    @JavascriptInterface
    public String getDeviceName() {
        LogUtils.d("punk_sdk", "getDeviceName:");
        return DeviceUtils.getModel();
    }

    @JavascriptInterface
    public String getNetworkType() {
        LogUtils.d("punk_sdk", "getNetworkType:");
        // Returns the enum constant's name from NetworkUtils rather than a readable label.
        return NetworkUtils.getNetworkType().name();
    }

    @JavascriptInterface
    public String getSysName() {
        LogUtils.d("punk_sdk", "getSysName:");
        return "android";
    }

    @JavascriptInterface
    public String getSysVersion() {
        LogUtils.d("punk_sdk", "getSysVersion:");
        return DeviceUtils.getSDKVersionName();
    }

    @JavascriptInterface
    public void closeUI() {
        LogUtils.d("punk_sdk", "closeUI:");
        if (webView != null){
            webView.markUiClose();
        }
        // Behaves the same as closeWeb: the UI-close flag is set synchronously, then finish is
        // posted.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                activity.finish();
            }
        });

    }

    @JavascriptInterface
    public void closeApp() {
        LogUtils.d("punk_sdk", "closeApp:");
        if (webView != null){
            webView.markUiClose();
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // finishAffinity finishes this activity and every activity beneath it in the task
                // that shares its affinity, not just the current screen.
                activity.finishAffinity();
            }
        });

    }

    @JavascriptInterface
    public void getDeviceInfo() {
        LogUtils.d("punk_sdk", "getDeviceInfo:");
    }

    @JavascriptInterface
    public void openUrlByNewUI(String url) {
        LogUtils.d("punk_sdk", "openUrlByNewUI:" + url);
    }

    @JavascriptInterface
    public void completeAuth() {
        LogUtils.e("completeAuth");
        if (userHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Unlike most methods, this logs through LogUtils.e with no tag. The handler
                    // call is posted only if a handler exists at call time.
                    userHandler.completeAuth();
                }
            });
        }
    }

    @JavascriptInterface
    public String getToken(){
        if (userHandler != null){
            return userHandler.getToken();
        }
        return "";
    }

    @JavascriptInterface
    public String getAppId() {
        String appId = "";
        if (userHandler != null){
            appId = userHandler.getAppId();
        }
        return appId;
    }

    @JavascriptInterface
    public String getClientId() {
        String clientId = "";
        if (userHandler != null) {
            clientId = userHandler.getClientId();
        }
        return clientId;
    }

    @JavascriptInterface
    public String getClientKey() {
        String clientKey = "";
        if (userHandler != null){
            clientKey = userHandler.getClientKey();
        }
        return clientKey;
    }

    @JavascriptInterface
    public void setToken(String token){
        if (userHandler != null){
            // Not posted, so the handler receives the token on the bridge thread during the JS
            // call.
            userHandler.setToken(token);
        }
    }

    @JavascriptInterface
    public int isInstallApplication(String json) {
        try {
            // Returns 1 when installed and 0 when not. It returns -1 when the package list comes
            // back empty or when parsing the JSON fails. For example, {"packageName":""} scans the
            // whole list and gives 0.
            JSONObject jsonObject = new JSONObject(json);
            String packageName = jsonObject.optString("packageName");
            return checkInstalled(activity, packageName);
        }catch (Exception e) {
            Log.e("sdk_dev","isInstallApplication:"+e.getMessage());
            e.printStackTrace();
            return -1;
        }
    }

    @JavascriptInterface
    public void openApp(String packageName) {
        // Takes a bare package name rather than JSON, unlike isInstallApplication. Packages with
        // no launcher entry give a null intent and are skipped.
        Intent intentApk = activity.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intentApk == null) {
            return;
        }
        // The extra "type"=1 goes to the launched app. startActivity runs on the bridge thread,
        // not the main thread.
        intentApk.putExtra("type", 1);
        activity.startActivity(intentApk);
    }

    public static int checkInstalled(Context context, String packageName) {
        // A linear scan over the PackageManager listing with exact name matching; an empty listing
        // is reported as -1 instead of 0.
        List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(0);
        if (packages.size() == 0) {
            return -1;
        }
        for (int i = 0; i < packages.size(); i++) {
            if (packages.get(i).packageName.equals(packageName)) {
                return 1;
            }
        }
        return 0;
    }

    @JavascriptInterface
    public void showHint(final String json) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    String hint = jsonObject.optString("hint");
                    // A Toast must be created on a thread with a looper, which is why this is
                    // posted to the main thread; a missing "hint" shows an empty toast.
                    Toast.makeText(activity, hint, Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @JavascriptInterface
    public void switchLittleAccount() {
        LogUtils.d("punk_sdk", "switchLittleAccount:");
        if (userHandler != null){
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // As with resetToken, logout and changeAccount below, the call is posted only
                    // when a handler is present, and nothing reports completion back to script.
                    userHandler.switchLittleAccount();
                }
            });

        }
    }

    @JavascriptInterface
    public void resetToken() {
        if (userHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    userHandler.resetToken();
                }
            });

        }
    }

    @JavascriptInterface
    public void logout() {
        if (userHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    userHandler.logout();
                }
            });

        }
    }

    @JavascriptInterface
    public String getAgent() {
        String agent = "";
        if (userHandler != null){
            agent = userHandler.getAgent();
        }
        return agent;
    }


    @JavascriptInterface
    public void changeAccount() {
        if (userHandler != null){
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    userHandler.changeAccount();
                }
            });

        }
    }

    @JavascriptInterface
    public void selectAccountLogin(final String account, final String password) {
        if (userHandler != null){
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The two plain string arguments are forwarded unchanged. Since hasJsMethod
                    // accepts only one String parameter, isSupportMethod reports this method as
                    // "0".
                    userHandler.selectAccountLogin(account, password);
                }
            });

        }
    }

    @JavascriptInterface
    public void saveContent(String content) {
        try {
            JSONObject jsonObject = new JSONObject(content);
            String key = jsonObject.optString("key");
            String value = jsonObject.optString("value");
            // commit writes to disk synchronously on the bridge thread. Without "key", the value
            // is stored under the empty key. Only JSONException is caught.
            activity.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).edit().putString(key, value).commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public String getRoleInfo(){

        if (userHandler != null){
            try {
                // Exceptions thrown by the handler are caught here, so script receives "" rather
                // than an error.
                return userHandler.getRoleInfo();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    @JavascriptInterface
    public String getContent(String content){
        try {
            JSONObject jsonObject = new JSONObject(content);
            String key = jsonObject.optString("key");
            // An unknown key, a missing "key" or invalid JSON all return "".
            return activity.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).getString(key, "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }
    @JavascriptInterface
    public void cleanContent(){
        try {
            // Removes every key saved through saveContent in one synchronous commit.
            activity.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).edit().clear().commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void autoLogin(final boolean autoLogin) {
        LogUtils.d("punk_sdk", "autoLogin:" + autoLogin);
        if (userHandler != null){
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The boolean passes straight from script; the handler is consulted again
                    // through getAutoLogin.
                    userHandler.autoLogin(autoLogin);
                }
            });
        }
    }
    @JavascriptInterface
    public boolean getAutoLogin() {
        // Defaults to true when no handler is installed.
        boolean isAuto = true;
        if (userHandler != null){
            isAuto = userHandler.getAutoLogin();
        }
        return isAuto;
    }

    @JavascriptInterface
    public String getSdkVersion(){
        //mainsdk的版本号
        if (userHandler != null){
            // Without a handler, a fixed version string is returned instead of asking the handler.
            return userHandler.getSdkVersion();
        }else {
            return "V2.1.0";
        }
    }
    @JavascriptInterface
    public String getJsSdkVersion(){
        //h5的版本号
        return JS_VERSION;
    }



    public void reserved() {
    }



    public void reservedSecond() {
    }
}
