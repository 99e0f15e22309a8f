/*
 * Main menu screen built on ApolloMainActivity, which receives from it the views for the normal,
 * device-locked and wrong-configuration states, plus the APK name. onCreate fixes portrait
 * orientation, sets up the toolbar and navigation drawer, and wires each menu button to the screen
 * it launches. Buttons are hidden according to configuration options. Choosing a packing list
 * returns its id through onActivityResult, which then opens that packing list.
 */
package info.dataset.apollomobile;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import info.dataset.apolloapi.app.ApolloConfiguration;
import info.dataset.apolloapi.app.ApolloMainActivity;
import info.dataset.apolloapi.app.ApolloOptions;
import info.dataset.commonlib.cl_Utils;

public class MainActivity extends ApolloMainActivity
        implements NavigationView.OnNavigationItemSelectedListener{

    /**
     * Request code for SelectPackingListActivity, checked in onActivityResult.
     */
    public static final int REQUEST_SELECT_PL = 1;
    /**
     * Also assigned to ApolloWS.AppName in MainApplication.
     */
    public static final String APPLICATION_APK_NAME = "APOLLOMOBILE.APK";
    private NavigationView mNavigationView;

    /**
     * The three overrides give the base class the layout sections it shows or hides for the
     * normal, locked-device and missing-configuration states.
     */
    @Override
    protected View getMainView() {
        return findViewById(R.id.lyMainContent);
    }
    @Override
    protected View getDeviceDisabledView() {
        return findViewById(R.id.lyLocked);
    }
    @Override
    protected View getWrongConfigView() {
        return findViewById(R.id.lyNoConfig);
    }
    @Override
    protected String getAppApkName() {
        return APPLICATION_APK_NAME;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Portrait is requested before super.onCreate, so the base class starts in the final
        // orientation.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Button BPklist = findViewById(R.id.btPackingList);
        // The packing list button is shown only when the box-management option is on.
        if (!ApolloOptions.GestioneScatole())
            BPklist.setVisibility(View.GONE);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);

        // Drawer Layout di Google
        mNavigationView = findViewById(R.id.nav_main);
        mNavigationView.setNavigationItemSelectedListener(this);

        // The drawer header is header view 0; it shows the app name with the installed version.
        TextView txtAppName = mNavigationView.getHeaderView(0).findViewById(R.id.txt_AppName);
        txtAppName.setText("Apollo Mobile v." + cl_Utils.getAppVersion(this));

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, 0, 0
        ) {
            // The empty override drops the toggle's own reaction to drawer state changes.
            @Override public void onDrawerStateChanged(int newState) { }
        };
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        findViewById(R.id.btInfo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InfoBarcodeActivity.Show(MainActivity.this);
            }
        });

        findViewById(R.id.btLista).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ListaBarcodeActivity.Show(MainActivity.this);
            }
        });

        findViewById(R.id.btPosizione).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AssegnaPosizioneActivity.Show(MainActivity.this);
            }
        });

        findViewById(R.id.btCheckDDT).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ListaBarcodeActivity.Show(MainActivity.this);
            }
        });

        findViewById(R.id.btPackingList).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectPackingListActivity.Show(MainActivity.this,REQUEST_SELECT_PL);
            }
        });

        // A view keeps only one click listener, so this replaces the one set on btCheckDDT above;
        // the button is hidden at the end of onCreate anyway.
        findViewById(R.id.btCheckDDT).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectDDTActivity.Show(MainActivity.this);
            }
        });

        //AssegnaPosizioneActivity
        if(!AppConfiguration.getAssegnaPos())
            findViewById(R.id.btPosizione).setVisibility(View.GONE);

        // The DDT check button is hidden in every case.
        findViewById(R.id.btCheckDDT).setVisibility(View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful packing-list pick opens PackingListActivity, with 0 as the id if the
        // result extra is absent.
        if(resultCode == Activity.RESULT_OK)
            if(requestCode == REQUEST_SELECT_PL)
                if(data != null)
                    PackingListActivity.Show(this,data.getIntExtra(SelectPackingListActivity.RESULT_ID,0));

    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Nothing here sets this to false, so every selection closes the drawer.
        boolean closeDrawer = true;

        int id = item.getItemId();
        switch (id)
        {
            case R.id.mnu_settings:
                ApolloConfiguration.Show(AppConfiguration.EXTRA_SECTION_GLOBAL);
                break;
            case R.id.mnu_exit:
                finish();
                break;
            default:
                break;
        }

        if(closeDrawer){
            DrawerLayout drawer = findViewById(R.id.drawer_layout);
            drawer.closeDrawer(GravityCompat.START);
        }
        // Returning true marks the item as handled.
        return true;
    }
}
