/*
 * Shows one bill-payment image under a toolbar title, both taken from the launching Intent's
 * "title" and "url" extras. Picasso loads the URL into the img view. It extends BaseActivity, and
 * the action bar calls below rely on that setup, since a null action bar would throw here.
 */
package com.brivevo.coopMIS.Dashboard.drawerMenu.Transact;

import android.app.ActivityManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.bilibili.magicasakura.utils.ThemeUtils;
import com.brivevo.coopMIS.R;
import com.squareup.picasso.Picasso;

import unnamed.AppUtils;
import unnamed.BaseActivity;

public class PayBillDetails extends BaseActivity {

    @Override
    public void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            // clear FLAG_TRANSLUCENT_STATUS flag:
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // On Lollipop and later, the status bar takes the theme's dark primary colour. The
            // drawing flag above is required for that colour to show.
            window.setStatusBarColor(ThemeUtils.getColorById(this, R.color.theme_color_primary_dark));
            setTaskDescription(new ActivityManager.TaskDescription(null, null,
                    ThemeUtils.getThemeAttrColor(this, android.R.attr.colorPrimary)));
        }
    }

    @Override
    public void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.transact_bill_details);

        TextView activeSaccoTxt = (TextView) findViewById(R.id.activeSacco);
        activeSaccoTxt.setText(AppUtils.SettingsStore.getSetting(getApplicationContext(), "default_account_name"));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(null);
        Intent i = getIntent();
        // Overrides the null title set just above. If the extra is absent, getStringExtra returns
        // null and the title stays empty.
        getSupportActionBar().setTitle(i.getStringExtra("title"));
        String url = i.getStringExtra("url");


        ImageView img = (ImageView) findViewById(R.id.img);



        // The image is fetched asynchronously into img, with the application context rather than
        // the activity.
        Picasso.with(getApplicationContext()).load(url).into(img);


    }
    /**
     * onResume and onPause only pass through to BaseActivity.
     */
    @Override
    public void onResume() {
        super.onResume();
    }
    @Override
    public void onPause() {
        super.onPause();
    }


}
