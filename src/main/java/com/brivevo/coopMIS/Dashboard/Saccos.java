/*
 * Shows a scrollable list of savings cooperatives under a header that names the saved default
 * account. Each row takes its name, logo and website from three parallel static arrays in
 * SaccoData, bound by SaccoJoinAdapter. onCreate inflates the layout, fills the header and
 * installs the toolbar as the action bar with an Up arrow and no title, then builds the list.
 * onPostCreate runs afterwards and, on Lollipop and newer, sets the status bar and recent-apps
 * colours from the theme.
 */
package com.brivevo.coopMIS.Dashboard;

import android.app.ActivityManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.bilibili.magicasakura.utils.ThemeUtils;
import com.brivevo.coopMIS.R;

import unnamed.AppUtils;
import unnamed.SaccoData;
import unnamed.SaccoJoinAdapter;

public class Saccos extends AppCompatActivity {
    RecyclerView mRecyclerView;

    RecyclerView.Adapter mAdapter;
    RecyclerView.LayoutManager mLayoutManager;

    /**
     * Runs after onCreate, so the window already has its content when its bar flags and colours
     * change.
     */
    @Override
    public void onPostCreate(@Nullable Bundle state) {
        super.onPostCreate(state);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // clear FLAG_TRANSLUCENT_STATUS flag:
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // finally change the color
            window.setStatusBarColor(ThemeUtils.getColorById(this, R.color.theme_color_primary_dark));
            setTaskDescription(new ActivityManager.TaskDescription(null, null, ThemeUtils.getThemeAttrColor(this, android.R.attr.colorPrimary)));
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dashbord_saccos);
        ((TextView) this.findViewById(R.id.activeSacco)).setText(AppUtils.SettingsStore.getSetting(getApplicationContext(),"default_account_name"));
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(null);
        setupRecycler();
        reserved();

    }

    private void setupRecycler(){
        mRecyclerView = (RecyclerView) findViewById(R.id.mRecyclerView);

        // A fixed size lets the RecyclerView skip resizing itself when the adapter's contents
        // change.
        mRecyclerView.setHasFixedSize(true);

        mLayoutManager = new LinearLayoutManager(this);

        mRecyclerView.setLayoutManager(mLayoutManager);

        // Unlike the rates list, this adapter gets the activity itself as its context rather than
        // the application context.
        mAdapter = new SaccoJoinAdapter(this,SaccoData.saccoNames,SaccoData.saccoLogos,SaccoData.saccoWebsites);

        mRecyclerView.setAdapter(mAdapter);
    }

    private void reserved(){
    }

}
