/*
 * Stand-in for the Umeng share SDK content for QZone.
 */
package com.umeng.socialize.media;

public class QZoneShareContent extends BaseShareContent {
}
