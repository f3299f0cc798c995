/*
 * Shows a search screen where a banner image sits with a floating search bar. The banner is taken
 * out of the layout while the bar has focus and comes back when focus clears. Each edit to the
 * query echoes the full new text in a short toast.
 */
package com.brivevo.coopMIS.Dashboard.drawerMenu.Transact;

import android.app.ActivityManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.arlib.floatingsearchview.FloatingSearchView;
import com.bilibili.magicasakura.utils.ThemeUtils;
import com.brivevo.coopMIS.R;
import com.squareup.picasso.Picasso;

import unnamed.AppUtils;
import unnamed.BaseActivity;

public class School extends BaseActivity {

ImageView imageView;
    FloatingSearchView searchView;


    @Override
    public void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // Adding the bar-background flag and clearing translucency are both needed for the
            // status bar color below to show.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            window.setStatusBarColor(ThemeUtils.getColorById(this, R.color.theme_color_primary_dark));
            setTaskDescription(new ActivityManager.TaskDescription(null, null, ThemeUtils.getThemeAttrColor(this, android.R.attr.colorPrimary)));
        }

    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transact_school);
        TextView textView=findViewById(R.id.activeSacco);
        textView.setText(AppUtils.SettingsStore.getSetting(getApplicationContext(),"default_account_name"));

        imageView=findViewById(R.id.img_view);
        // Picasso fetches the banner in the background and sets it on imageView once it has
        // loaded.
        Picasso.with(getApplicationContext()).load("http://files.phpclasses.org/files/blog/file/Google%20Custom%20Search%20API.jpg").into(imageView);

        searchView= findViewById(R.id.floating_search_view);
searchView.setOnFocusChangeListener(new FloatingSearchView.OnFocusChangeListener() {
    @Override
    public void onFocus() {
    // GONE, unlike INVISIBLE, frees the banner's space while the search bar is focused.
    imageView.setVisibility(View.GONE);

    }

    @Override
    public void onFocusCleared() {
imageView.setVisibility(View.VISIBLE);

    }
});
searchView.setOnQueryChangeListener(new FloatingSearchView.OnQueryChangeListener() {
    @Override
    public void onSearchTextChanged(String oldQuery, String newQuery) {
        // This runs on every edit rather than on submit, so typing "ab" shows a toast with "a" and
        // then one with "ab".
        Toast.makeText(getApplicationContext(),
               newQuery, Toast.LENGTH_SHORT).show();
    }


});
    }

}
