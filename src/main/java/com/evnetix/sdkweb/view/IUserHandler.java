/*
 * Callbacks through which the bridge reaches the host's account layer. Getters supply the values a
 * page reads, such as token, ids, keys, role info, the auto-login flag and SDK version. Void
 * methods carry the actions the page asks for, such as logout, token changes or account switching.
 */
package com.evnetix.sdkweb.view;

/**
 * 账号相关的处理，由调用方实现并通过JSCommonApi.setIUserHandler传入
 */
public interface IUserHandler {

    void authIdentify(String identify);

    void notifyOpenChat();

    void switchFloat(int type);

    String getRsaKey();

    void completeAuth();

    String getToken();

    String getAppId();

    String getClientId();

    String getClientKey();

    void setToken(String token);

    void switchLittleAccount();

    void resetToken();

    void logout();

    String getAgent();

    void changeAccount();

    void selectAccountLogin(String account, String password);

    String getRoleInfo();

    void autoLogin(boolean autoLogin);

    boolean getAutoLogin();

    String getSdkVersion();
}
