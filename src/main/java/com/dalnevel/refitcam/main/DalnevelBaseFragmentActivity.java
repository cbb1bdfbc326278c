package com.dalnevel.refitcam.main;

import androidx.fragment.app.FragmentActivity;

/**
 * DalnevelBaseActivity for screens that show fragments (the progress dialogs): a FragmentActivity,
 * so getSupportFragmentManager() is there, with the same hidden system bars.
 */
public class DalnevelBaseFragmentActivity extends FragmentActivity {
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) DalnevelBaseActivity.hideSystemBars(getWindow());
    }
}
