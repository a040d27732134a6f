/*
 * Host screen contract: a close signal and its title bar, which may be null.
 */
package com.evnetix.sdkweb.view;

/**
 * SDK网页界面，由调用方实现并传入JSCommonApi
 */
public interface IWebView {

    void markUiClose();

    ITitleView getTitleView();
}
