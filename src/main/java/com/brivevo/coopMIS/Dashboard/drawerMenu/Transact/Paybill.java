/*
 * Presents four bill payment options as a vertical list under a header that shows the member's
 * default account name. Titles, descriptions and image addresses sit in three parallel arrays that
 * onCreate hands to PayBillAdapter together. onPostCreate tints the status bar and the recents
 * entry from the theme on API 21 and later.
 */
package com.brivevo.coopMIS.Dashboard.drawerMenu.Transact;

import android.app.ActivityManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.bilibili.magicasakura.utils.ThemeUtils;
import com.brivevo.coopMIS.R;

import unnamed.AppUtils;
import unnamed.BaseActivity;
import unnamed.PayBillAdapter;

public class Paybill extends BaseActivity {
    RecyclerView.Adapter adapter;
    RecyclerView.LayoutManager layoutManager;
    RecyclerView recyclerView;
    /**
     * Entry i here, in menuDescriptions and in menuImageUrls describes one option, so change all
     * three arrays together and keep them the same length.
     */
    private String[] menuTitles = {"DSTV", "Kenya Power ", "GOTV", "Nairobi Water"};
    private String[] menuDescriptions = {"Pay for your DSTV bills", "Pay your Post_paid bills", "Pay for your GOTV bills", "Pay your Water bill"};

    private String[] menuImageUrls = {"http://businesstech.co.za/news/wp-content/uploads/2013/03/DSTV.jpg",
            "https://pbs.twimg.com/profile_images/557464424580005888/mDKpmfdq.png",
            "http://www.dignited.com/wp-content/uploads/2015/03/10982063_799610326799385_8824524200445563125_n.jpg",
            "https://pbs.twimg.com/profile_images/1374546660/187800_146396498763418_4689979_n_400x400.jpg"};

    @Override
    public void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // setStatusBarColor only takes effect while the window draws its own system bar
            // backgrounds and the status bar is not translucent, so one flag is added and the
            // other is cleared first.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            window.setStatusBarColor(ThemeUtils.getColorById(this, R.color.theme_color_primary_dark));
            // A null label and icon keep the app defaults, so only the recents header takes the
            // theme's primary color.
            setTaskDescription(new ActivityManager.TaskDescription(null, null, ThemeUtils.getThemeAttrColor(this, android.R.attr.colorPrimary)));
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transact_paybill);
        TextView textView=findViewById(R.id.activeSacco);
        textView.setText(AppUtils.SettingsStore.getSetting(getApplicationContext(),"default_account_name"));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(null);

        recyclerView = findViewById(R.id.mrecyclerView);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The arrays are passed as they are, so the list shows the options in array order.
        adapter = new PayBillAdapter(getApplicationContext(), menuTitles, menuDescriptions, menuImageUrls);
        recyclerView.setAdapter(adapter);

    }


}
