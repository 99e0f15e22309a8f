/*
 * Carries a permission request started by cl_Utils.CheckPermissions through to its outcome.
 * CheckPermissions stores a callback in mPermissionCallBack and asks the system. When the answer
 * arrives, onRequestPermissionsResult re-checks each requested permission and calls exactly one of
 * the callback's two methods.
 */
package info.dataset.commonlib;

import android.content.pm.PackageManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

public class cl_AppCompatActivity extends AppCompatActivity {

    /**
     * Holds at most one pending callback, so a second request made before the first is answered
     * overwrites it.
     */
    public cl_Utils.OnPermissionCallBack mPermissionCallBack = null;

    public cl_AppCompatActivity() {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == cl_Utils.CL_REQUEST_PERMISSION_REQUEST_CODE) {
            if (mPermissionCallBack != null) {
                ArrayList<String> MissingPermissions = new ArrayList<String>();
                for (String permission : permissions) {
                    // The current state is queried instead of reading grantResults, so a
                    // permission that is granted meanwhile by some other route still counts.
                    if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_DENIED)
                        MissingPermissions.add(permission);
                }
                // An interrupted request delivers empty arrays: it counts as refused.
                if (MissingPermissions.size() > 0 || permissions.length == 0)
                    mPermissionCallBack.onPermissionRevoked();
                else
                    mPermissionCallBack.onPermissionGranted();

                // Cleared so that a later result with the same request code cannot reach a stale
                // callback.
                mPermissionCallBack = null;
            }
        }
    }

}
