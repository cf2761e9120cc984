/*
 * Stand-in for the Umeng share SDK content for Sina Weibo.
 */
package com.umeng.socialize.media;

public class SinaShareContent extends BaseShareContent {
}
