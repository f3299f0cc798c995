/*
 * Shows one product whose name, description, points and code arrive as launch extras, and lets the
 * member redeem it. The product code is posted to a form API to fetch its images, which fill a
 * horizontal list once the reply arrives. Two buttons send the same redeem request, one with
 * payment mode loan and one with fosa. Each redeem hides a progress bar and re-enables the buttons
 * only in the reply callback, so one redeem is in flight at a time. The reply's success flag picks
 * between a confirmation alert and the server's message.
 */
package com.brivevo.coopMIS.Dashboard.drawerMenu.Transact.products;

import android.app.ActivityManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bilibili.magicasakura.utils.ThemeUtils;
import com.brivevo.coopMIS.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppUtils;
import unnamed.FormApiClient;
import unnamed.ProductAdapter;
import unnamed.ProductItem;

public class ProductDetails extends AppCompatActivity implements View.OnClickListener {

    RecyclerView imageList;
    RecyclerView.Adapter adapter;
    RecyclerView.LayoutManager layoutManager;
    /**
     * Set in onCreate before loadImages runs, because loadImages and both redeem methods,
     * including their callbacks, read the code, points and name extras from it.
     */
    Intent intent;
    /**
     * Both buttons are disabled together when either redeem starts, so neither mode can be sent
     * while a reply is pending.
     */
    Button redeemButton, fosaButton;
    ProgressBar progressBar;

    /**
     * Only on API 21 and above, paints the status bar with the theme's dark primary colour and
     * tints the recents entry with colorPrimary; older devices keep the default window look.
     */
    @Override
    public void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // The status bar colour only shows when the window draws system bar backgrounds and is
            // not translucent, so the flag order here is required.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(ThemeUtils.getColorById(this, R.color.theme_color_primary_dark));
            // Passes null label and icon so only the header colour of the task entry changes.
            setTaskDescription(new ActivityManager.TaskDescription(null, null,
                    ThemeUtils.getThemeAttrColor(this, android.R.attr.colorPrimary)));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.product_details);
        TextView activeSacco = (TextView) findViewById(R.id.activeSacco);
        String name = AppUtils.SettingsStore.getSetting(getApplicationContext(), "default_account_name");
        activeSacco.setText(name);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(null);

        progressBar = (ProgressBar) findViewById(R.id.progress);
        intent = getIntent();
        imageList = (RecyclerView) findViewById(R.id.recyclerView);
        imageList.setHasFixedSize(true);
        // Horizontal and not reversed, so images scroll sideways in the order the server returns
        // them.
        layoutManager = new LinearLayoutManager(this,RecyclerView.HORIZONTAL,false);
        imageList.setLayoutManager(layoutManager);

        // Returns at once; the list stays without an adapter until the reply arrives.
        loadImages();

        ((TextView) findViewById(R.id.description)).setText(intent.getStringExtra("des"));

        ((TextView) findViewById(R.id.name)).setText(intent.getStringExtra("name"));

        ((TextView) findViewById(R.id.points)).setText("KES. " + intent.getStringExtra("points"));

        redeemButton = (Button) findViewById(R.id.redeem);
        redeemButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                redeemLoan();
            }
        });

        fosaButton = (Button) findViewById(R.id.use_fosa);
        fosaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                redeemFosa();
            }
        });
    }

    /**
     * Posts function=images with the product code and, on a successful reply, builds one
     * ProductItem per row of data from its id, code and image, then replaces the adapter. An empty
     * data array gives an adapter with no items. If the reply is not JSON or a field is missing,
     * the exception is only printed and the list keeps whatever adapter it had.
     */
    public void loadImages(){
        Map<String,String> postParams = new HashMap<String, String>();
        postParams.put("function","images");
        postParams.put("code",intent.getStringExtra("code"));

        FormApiClient.submitForm(getApplicationContext(),postParams,new FormApiClient.FormResponseCallback() {
            @Override
            public void onResponse(String s) {
                try {
                    JSONObject res = new JSONObject(s);
                    if (res.getBoolean("success")){
                        List<ProductItem> products = new ArrayList<ProductItem>();
                        JSONArray rows = res.getJSONArray("data");
                        JSONObject row;
                        for (int i=0; i<rows.length(); i++){
                            row = rows.getJSONObject(i);
                            // A row without id, code or image throws here and aborts the whole
                            // loop, so none of the rows are shown.
                            products.add(new ProductItem(row.getString("id"),row.getString("code"),row.getString("image")));
                        }
                        adapter = new ProductAdapter(getApplicationContext(), products);
                        imageList.setAdapter(adapter);
                    }else {
                        // Passes true, the same flag the redeem success alerts use, while redeem
                        // failures pass false.
                        AppUtils.showFinishableAlert(ProductDetails.this,"",res.getString("message"),true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Sends a redeem with payment mode loan, the product code, the points string exactly as
     * received, and the accountNumber setting. For example, points "500" is sent as "500" with no
     * parsing.
     */
    public void redeemLoan(){
        progressBar.setVisibility(View.VISIBLE);
        redeemButton.setEnabled(false);
        fosaButton.setEnabled(false);
        Map<String,String> postParams = new HashMap<String, String>();
        postParams.put("function","redeem");
        postParams.put("paymentMode","loan");
        postParams.put("code",intent.getStringExtra("code"));
        postParams.put("points",intent.getStringExtra("points"));
        postParams.put("accountNumber",AppUtils.SettingsStore.getSetting(getApplicationContext(),"accountNumber"));

        FormApiClient.submitForm(getApplicationContext(),postParams,new FormApiClient.FormResponseCallback() {
            @Override
            public void onResponse(String s) {
                // The UI is restored before parsing, so the buttons come back even when the reply
                // cannot be read.
                progressBar.setVisibility(View.GONE);
                redeemButton.setEnabled(true);
                fosaButton.setEnabled(true);
                try {
                    JSONObject res = new JSONObject(s);
                    if (res.getBoolean("success")){
                        AppUtils.showFinishableAlert(ProductDetails.this,intent.getStringExtra("name") + " Purchase Through Loan ",
                                "Your payment is being processed. Please wait to receive a receipt and a call from Safaricom Shop on how your item will be delivered",
                                true);
                    }else {
                        // Shows the server's message with the flag false, unlike the success
                        // alert.
                        AppUtils.showFinishableAlert(ProductDetails.this,"",res.getString("message"),false);
                    }
                } catch (JSONException e) {
                    // A reply that is not JSON, or lacks success or message, lands here and is
                    // reported as a lost connection rather than as the server's error.
                    AppUtils.showAlertDialog(ProductDetails.this, "Connection Lost", "We are unable to communicate with the server at the moment. \n Please bear with us. Will get back shortly.\n\nThank you for your support");
                }
            }
        });
    }

    /**
     * Same request and reply handling as redeemLoan, except that the payment mode is fosa and the
     * success alert title differs.
     */
    public void redeemFosa(){
        progressBar.setVisibility(View.VISIBLE);
        redeemButton.setEnabled(false);
        fosaButton.setEnabled(false);
        Map<String,String> postParams = new HashMap<String, String>();
        postParams.put("function","redeem");
        postParams.put("paymentMode","fosa");
        postParams.put("code",intent.getStringExtra("code"));
        postParams.put("points",intent.getStringExtra("points"));
        postParams.put("accountNumber",AppUtils.SettingsStore.getSetting(getApplicationContext(),"accountNumber"));

        FormApiClient.submitForm(getApplicationContext(),postParams,new FormApiClient.FormResponseCallback() {
            @Override
            public void onResponse(String s) {
                progressBar.setVisibility(View.GONE);
                redeemButton.setEnabled(true);
                fosaButton.setEnabled(true);
                try {
                    JSONObject res = new JSONObject(s);
                    if (res.getBoolean("success")){
                        // The title is the product name followed by the FOSA label; the body text
                        // is the same as the loan path.
                        AppUtils.showFinishableAlert(ProductDetails.this,intent.getStringExtra("name") + " Through SACCO FOSA ",
                                "Your payment is being processed. Please wait to receive a receipt and a call from Safaricom Shop on how your item will be delivered",
                                true);
                    }else {
                        AppUtils.showFinishableAlert(ProductDetails.this,"",res.getString("message"),false);
                    }
                } catch (JSONException e) {
                    AppUtils.showAlertDialog(ProductDetails.this, "Connection Lost", "We are unable to communicate with the server at the moment. \n Please bear with us. Will get back shortly.\n\nThank you for your support");
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Receives no clicks from the two buttons, which use their own anonymous listeners set in
     * onCreate.
     */
    @Override
    public void onClick(View view) {

    }
}
