/*
 * Empty support-library fragment with no view or behavior of its own.
 */
package com.jalriza.healthtree.view.fragment;

import android.support.v4.app.Fragment;

public class HealthMsgFragment extends Fragment {
}
