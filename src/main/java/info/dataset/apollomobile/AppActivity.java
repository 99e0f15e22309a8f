/*
 * Base screen for the app's activities: after the parent setup it locks orientation to portrait
 * and keeps the soft keyboard hidden when the window opens.
 */
package info.dataset.apollomobile;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.WindowManager;

import info.dataset.commonlib.cl_AppCompatActivity;

public class AppActivity extends cl_AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }
}
