/*
 * Title-bar setters: visibility as a View constant, text, and colour string.
 */
package com.evnetix.sdkweb.view;

/**
 * 网页界面的标题栏，由调用方实现
 */
public interface ITitleView {

    void setVisibility(int visibility);

    void setTitle(String title);

    void setTitleColor(String color);
}
