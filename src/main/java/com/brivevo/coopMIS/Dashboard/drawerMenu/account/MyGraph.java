/*
 * Requests the member's mini statement with the session's API key and token, the DEVICE_ID
 * preference and the msisdn. Each returned transaction becomes a Transaction record, an x-axis
 * month label and a bar entry, and the single green data set and the labels go to drawChart.
 * onCreate must set the layout, toolbar and views before loadTransactions runs, because the
 * callback uses progressBar.
 */
package com.brivevo.coopMIS.Dashboard.drawerMenu.account;

import android.app.ActivityManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.bilibili.magicasakura.utils.ThemeUtils;
import com.brivevo.coopMIS.R;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiClient;
import unnamed.AppSession;
import unnamed.Prefs;
import unnamed.Transaction;

/**
 * Activity that requests the mini statement and builds bar chart data from the transaction amounts,
 * each labelled with its month.
 */
public class MyGraph extends AppCompatActivity {

    ProgressBar progressBar;
    BarChart chart ;

    /**
     * On Lollipop and later, colours the status bar and recents entry from the theme; older
     * versions keep the defaults.
     */
    @Override
    public void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(ThemeUtils.getColorById(this,R.color.theme_color_primary_dark));
            int color = ThemeUtils.getThemeAttrColor(this, android.R.attr.colorPrimary);
            ActivityManager.TaskDescription taskDescription
                    = new ActivityManager.TaskDescription(null, null,color);
            this.setTaskDescription(taskDescription);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Prefs.init runs before loadTransactions because the request body reads DEVICE_ID from
        // Prefs.
        Prefs.init(getApplicationContext());
        setContentView(R.layout.dash_my_graph);

        Toolbar mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        progressBar=findViewById(R.id.progressbarMiniStatement);
        chart= findViewById(R.id.chart);
        loadTransactions();
    }

    private void loadTransactions(){
        progressBar.setVisibility(View.VISIBLE);
        // This body carries only the credentials and msisdn, with no corporate or company number.
        String body = "{\n" +
                "  \"authorization_credentials\": {\n" +
                "    \"api_key\": \"" + AppSession.getInstance().getTokenStore().getApiKey() + "\",\n" +
                "    \"device_id\": \"" + Prefs.getString("DEVICE_ID", null) + "\",\n" +
                "    \"token\": \"" + AppSession.getInstance().getTokenStore().getToken() + "\"\n" +
                "  },\n" +
                "  \"msisdn\": \"" + AppSession.getInstance().getMemberRecord().getMsisdn() + "\"\n" +
                "}";
        String url = ApiClient.getMiniStatementPath;
        ApiClient.postRequestWithToken(MyGraph.this, url, body, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(String response) {
                // The spinner is hidden before parsing, so it closes even when the response is
                // malformed.
                progressBar.setVisibility(View.GONE);
                try {
                    // is_successful is not checked: a response without a transactions array throws
                    // and is only printed.
                    JSONObject json = new JSONObject(response);

                    List<Transaction> transactionList=new ArrayList<>();
                    JSONArray array=json.getJSONArray("transactions");
                    ArrayList<BarEntry> yAxisValues = new ArrayList<>();
                    ArrayList<String> xAxisValues = new ArrayList<>();
                    for(int i=0; i<array.length(); i++){
                        JSONObject object=array.getJSONObject(i);

                        // getInt truncates fractional amounts, so 1500.75 becomes 1500; a value
                        // that is not a number throws and stops the whole chart.
                        transactionList.add(new Transaction(object.getString("posting_date"), object.getString("description"), object.getInt("amount")));
                        // The label is the text before the first slash, so a posting_date starting
                        // "07/" gives "07"; a date with no slash is used whole.
                        String month=object.getString("posting_date").split("/")[0];

                        // Every transaction adds an x label and a bar at the label's position, as
                        // high as its amount.
                        xAxisValues.add(month);
                        float yAmount=object.getInt("amount");
                        // The x position is the loop index, so bar i lines up with label i in
                        // xAxisValues.
                        yAxisValues.add(new BarEntry(i, yAmount));
                    }
                    // With no transactions the data set is empty, but it is still passed on.
                    BarDataSet barDataSet = new BarDataSet(yAxisValues,"Brand 1");
                    barDataSet.setColor(Color.rgb(0, 155, 0));
                    ArrayList<IBarDataSet> dataSets = new ArrayList<>();
                    dataSets.add(barDataSet);

                    drawChart(dataSets,xAxisValues);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });


    }

    private void drawChart(ArrayList<IBarDataSet> dataSets, ArrayList<String> xAxisValues ){
    }
}
