/*
 * Shows the active account name and, once a result for request code 1 comes back without being
 * cancelled, fills a list from the favouriteSaccos, logoUrls and saccoWebsites fields of
 * SaccoData. onPostCreate tints the status bar and task colour on Lollipop and later. onCreate
 * binds the views and gives the list a vertical linear layout, but sets no adapter. The list
 * therefore stays empty until onActivityResult builds one. The list view and its adapter are
 * static, so every instance of the screen shares them.
 */
package com.brivevo.coopMIS.Dashboard.drawerMenu.Transact;

import android.app.ActivityManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.bilibili.magicasakura.utils.ThemeUtils;
import com.brivevo.coopMIS.R;

import unnamed.SaccoData;
import unnamed.AppUtils;
import unnamed.SaccoListAdapter;

public class AccountSelection extends AppCompatActivity implements View.OnClickListener {

    /**
     * The only request code onActivityResult accepts; results for any other code are ignored.
     */
    int requestCode = 1;
    TextView chooseLabel;
    EditText phoneField;
    /**
     * Static, so each onCreate overwrites it and it holds the view of the most recently created
     * instance.
     */
    public static RecyclerView recyclerView;
    public static RecyclerView.Adapter adapter;

    @Override
    public void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(ThemeUtils.getColorById(this, R.color.theme_color_primary_dark));

            // A null label and icon keep the app's own, so only the colour shown for the task in
            // recents changes.
            ActivityManager.TaskDescription taskDescription = new ActivityManager.TaskDescription(null, null,
                    ThemeUtils.getThemeAttrColor(this, android.R.attr.colorPrimary));
            setTaskDescription(taskDescription);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TextView textView;
        setContentView(R.layout.activity_account_selection);
        textView = (TextView) findViewById(R.id.activeSacco);
        textView.setText(AppUtils.SettingsStore.getSetting(getApplicationContext(), "default_account_name"));

        phoneField = (EditText) findViewById(R.id.ed_phone_number);
        phoneField.setOnClickListener(this);
        chooseLabel = (TextView) findViewById(R.id.choose);

        recyclerView = (RecyclerView) findViewById(R.id.mRecyclerView);
        // Fixed size lets the list skip measuring itself again when the adapter's contents change.
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
    }

    @Override
    public void onClick(View view) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result code other than RESULT_CANCELED counts, custom codes included, and the
        // returned intent is never read.
        if (requestCode == this.requestCode && resultCode != RESULT_CANCELED){

            chooseLabel.setText("Choose Sacco");
            // A new adapter is built on each accepted result from whatever the SaccoData fields
            // hold at that moment.
            adapter =  new SaccoListAdapter(AccountSelection.this, SaccoData.favouriteSaccos, SaccoData.logoUrls, SaccoData.saccoWebsites);
            recyclerView.setAdapter(adapter);

        }
    }
}
