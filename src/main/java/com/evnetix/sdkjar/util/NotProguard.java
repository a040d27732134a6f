package com.evnetix.sdkjar.util;

/**
 * 标记不被混淆的类、方法和构造器
 */
public @interface NotProguard {
}
