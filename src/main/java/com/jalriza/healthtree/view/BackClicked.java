/*
 * Single-method callback that returns a boolean when the back key is pressed.
 */
package com.jalriza.healthtree.view;

/**
 * 点击Android 返回键的回调接口
 */
public interface BackClicked {
    boolean onBackClicked();
}
