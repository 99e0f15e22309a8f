/*
 * Base activity that shows one of three subclass-supplied views (main, device disabled, wrong
 * configuration) and puts a server status icon in the action bar. Each setContentView overload
 * fetches those views, registers a configuration change listener and starts the status poll. Poll
 * results and configuration changes both call updateContentMain to pick the visible view. The
 * latest poll result is cached in mWebServiceStatus and drives the menu icon, which is rebuilt
 * through invalidateOptionsMenu when that cache changes. Pause, resume and destroy are forwarded
 * to the poll task, and destroy also removes the listener.
 */
package info.dataset.apolloapi.app;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import info.dataset.apolloapi.data.ApolloWS;
import info.dataset.apolloapi.data.ApolloWSStatusInfo;
import info.dataset.apolloapi.data.ApolloWSStatusTask;
import info.dataset.commonlib.cl_AppCompatActivity;

import java.util.Objects;

public abstract class ApolloMainActivity extends cl_AppCompatActivity {

    protected abstract String getAppApkName();

    /**
     * Read once the layout is set; all three views must be non-null, because the click listener
     * and updateContentMain dereference them.
     */
    protected abstract View getMainView();
    protected abstract View getDeviceDisabledView();
    protected abstract View getWrongConfigView();
    private View mMainView;
    private View mDeviceDisabledView;
    private View mWrongConfigView;

    /**
     * Status poll owned by this activity: started in internalInitializeViews, then paused, resumed
     * and stopped with the lifecycle.
     */
    private ApolloWSStatusTask wsStatusTask = new ApolloWSStatusTask();
    /**
     * Null before the first poll result and after a device_enabled change; while null, the menu
     * shows the invisible icon.
     */
    private ApolloWSStatusInfo mWebServiceStatus = null;

    //region Create/Attach/Detach/Destroy
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override public void setContentView(int layoutResID) {
        // The views are fetched only after the layout is in place, so the abstract getters can
        // find them.
        super.setContentView(layoutResID);
        internalInitializeViews();
    }

    @Override public void setContentView(View view) {
        super.setContentView(view);
        internalInitializeViews();
    }

    @Override public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        internalInitializeViews();
    }

    public void internalInitializeViews() {
        mMainView = getMainView();
        mDeviceDisabledView = getDeviceDisabledView();
        mWrongConfigView = getWrongConfigView();
        // Tapping the wrong-configuration view opens the configuration; a false return from Show
        // is reported with a toast.
        mWrongConfigView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ApolloConfiguration.Show(null))
                    Toast.makeText(ApolloMainActivity.this, "Impossibile configurare il dispositivo", Toast.LENGTH_LONG).show();
            }
        });

        ApolloConfiguration.registerChangeListener(configChange);

        // Polling starts here, and each result is reported to wsStatusResult.
        wsStatusTask.Start(5000, wsStatusResult);
    }
    //endregion

    //region Options menu items
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        onCreateStatusMenu(menu);
        return true;
    }

    /**
     * With no status the icon is presence_invisible. Otherwise Success, ErrorInWebService or any
     * other service status gives online, error or offline, and a disabled device or an invalid
     * user then overrides it to error. Example: Success with DeviceStatus Disabled ends as
     * stat_notify_error.
     */
    protected MenuItem onCreateStatusMenu(Menu menu) {
        MenuItem mnuStatus = menu.add("Stato del Server");
        int ImgResource = android.R.drawable.presence_invisible;
        if (mWebServiceStatus != null) {
            if (mWebServiceStatus.ServiceStatus == ApolloWS.ServiceStatus.Success)
                ImgResource = android.R.drawable.presence_online;

            else if (mWebServiceStatus.ServiceStatus == ApolloWS.ServiceStatus.ErrorInWebService)
                ImgResource = android.R.drawable.stat_notify_error;
            else
                ImgResource = android.R.drawable.presence_offline;

            if (mWebServiceStatus.DeviceStatus == ApolloWS.DeviceStatus.Disabled)
                ImgResource = android.R.drawable.stat_notify_error;
            if (mWebServiceStatus.UserStatus == ApolloWS.UserStatus.Invalid)
                ImgResource = android.R.drawable.stat_notify_error;
        }
        mnuStatus.setIcon(ImgResource);
        mnuStatus.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        // The click reads the status when it happens, not the value used when the menu was built.
        mnuStatus.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override public boolean onMenuItemClick(MenuItem item) {
                ApolloWSStatusInfo.Show(ApolloMainActivity.this, getWebServiceStatus());
                return true;
            }
        });
        return mnuStatus;
    }

    protected ApolloWSStatusInfo getWebServiceStatus() {
        return mWebServiceStatus;
    }
    //endregion

    //region Pause/Resume/Destroy
    @Override protected void onPause() {
        wsStatusTask.Pause();
        super.onPause();
    }

    @Override protected void onResume() {
        wsStatusTask.Resume();
        super.onResume();
    }

    @Override protected void onDestroy() {
        wsStatusTask.Stop();
        // Removes the same listener instance that internalInitializeViews registered.
        ApolloConfiguration.unregisterChangeListener(configChange);
        super.onDestroy();
    }
    //endregion

    //region Updater
    protected void updateContentMain() {
        // All three views are hidden first so that exactly one is visible afterwards; an invalid
        // configuration takes priority over the device-enabled check.
        mWrongConfigView.setVisibility(View.GONE);
        mMainView.setVisibility(View.GONE);
        mDeviceDisabledView.setVisibility(View.GONE);

        if (!ApolloConfiguration.isConfigurationValid())
            mWrongConfigView.setVisibility(View.VISIBLE);
        else if (ApolloConfiguration.getDeviceEnabled())
            mMainView.setVisibility(View.VISIBLE);
        else
            mDeviceDisabledView.setVisibility(View.VISIBLE);
    }
    //endregion

    //region Configuration
    private ApolloConfiguration.OnConfigChangeListener configChange = new ApolloConfiguration.OnConfigChangeListener() {
        @Override
        public void onChange(final String key) {
            // The status poll stores its values from its own thread: the views change on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Clearing the cached status resets the icon to presence_invisible until the
                    // next poll result arrives.
                    if (Objects.equals(key, "device_enabled")) {
                        mWebServiceStatus = null;
                        invalidateOptionsMenu();
                    }
                    updateContentMain();
                }
            });
        }
    };
    //endregion

    //region Status WebService
    private ApolloWSStatusTask.NotifyResult wsStatusResult = new ApolloWSStatusTask.NotifyResult() {
        @Override
        public void onWSStatusResult(ApolloWSStatusInfo wsInfo) {
            // The views are refreshed on every result, even when it equals the cached status.
            updateContentMain();

            // Refresh the status icon only when the status changed
            if (!wsInfo.equals(mWebServiceStatus)) {
                mWebServiceStatus = wsInfo;
                invalidateOptionsMenu();
            }
        }
    };
    //endregion
}
