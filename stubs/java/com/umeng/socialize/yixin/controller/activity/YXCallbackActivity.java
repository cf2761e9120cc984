/*
 * Stand-in for the Umeng share SDK Yixin callback screen. Nothing is shared to Yixin, so it has
 * no result to handle.
 */
package com.umeng.socialize.yixin.controller.activity;

import android.app.Activity;

public class YXCallbackActivity extends Activity {
}
