/*
 * Collects the phone number, country dial code and national ID, then uses ApiClient to find the
 * saccos tied to the number, load member details and send unverified members to SMS verification.
 * onCreate builds the screen only when mobile data is connected; Wi-Fi gets a blocking dialog that
 * exits the app, and no connection gets an alert. A nine-character number not starting with 0, or
 * the login button, builds fullMsisdn and either opens the sacco dialog directly when a device id
 * is stored or registers the device first. showDialog loads all active saccos or those for this
 * number into a list whose pick returns through onSaccoSelected, which then fetches member
 * details. fullMsisdn and nationalId are static fields carried between these steps.
 */
package com.brivevo.coopMIS.Landingscreens;

import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bilibili.magicasakura.utils.ThemeUtils;
import com.brivevo.coopMIS.R;
import com.mukesh.countrypicker.fragments.CountryPicker;
import com.mukesh.countrypicker.interfaces.CountryPickerListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiClient;
import unnamed.AppSession;
import unnamed.AppUtils;
import unnamed.Prefs;
import unnamed.Record;
import unnamed.SaccoInfo;
import unnamed.SaccoSelectAdapter;
import unnamed.SessionListener;
import unnamed.ThemePrefs;
import unnamed.UserDetails;

public class GetStarted extends AppCompatActivity implements View.OnClickListener, SaccoSelectAdapter.SaccoSelectListener {
    Button activateButton, loginButton;
    /**
     * Static, so the values outlive this instance and are visible to other classes; set by the
     * text watcher, the login button and validateSaccoSelection, read by the request builders.
     */
    public static String fullMsisdn, nationalId;
    EditText countryField, dialCodeField, phoneNumberField, nationalIdField;
    ImageView countryFlag, saccoLogo;
    LinearLayout countryLayout, activateLayout;
    /**
     * dialogProgress and saccoProgress belong to the dialog layout and are reassigned on every
     * showDialog call.
     */
    ProgressBar horizontalProgress, dialogProgress, saccoProgress;
    TextView selectedSaccoView, selectedSaccoText, dialogTitle, selectSaccoLabel;
    /**
     * Points at the list in the most recently inflated dialog; showSaccoList fills whichever one
     * that is.
     */
    RecyclerView saccoList;
    RelativeLayout rootLayout;
    /**
     * Holds only the latest dialog, which onSaccoSelected and the msisdn lookup dismiss.
     */
    AlertDialog saccoDialog;

    @Override
    public void onPostCreate(@Nullable Bundle savedInstanceState) {
        // Same bar colouring as the other screens, applied only on API 21 and above.
        super.onPostCreate(savedInstanceState);
        // Changes status bar and task manager item color
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(ThemeUtils.getColorById(this, R.color.theme_color_primary_dark));
            setTaskDescription(new ActivityManager.TaskDescription(null, null,
                    ThemeUtils.getThemeAttrColor(this, android.R.attr.colorPrimary)));
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getNetworkInfo(type) can return null, for example on devices with no Wi-Fi or cellular
        // hardware; a null one counts as not connected.
        ConnectivityManager connectivityManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiConnection = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobileConnection = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // Wi-Fi is checked first, so a device with both Wi-Fi and mobile data connected is still
        // blocked.
        if (wifiConnection != null && wifiConnection.isConnectedOrConnecting()) {
            android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(this);
            // set the message to display
            alertDialogBuilder.setMessage("Cannot run application using WIFI. Please use mobile data to proceed");
            alertDialogBuilder.setTitle("Connected to WIFI");
            // Not cancelable, so the OK button is the only way out of the dialog.
            alertDialogBuilder.setCancelable(false);
            //add a positive button to the alert box and assign a click listener
            alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    GetStarted.this.finish();
                    // Ends the process after finishing the activity, so the app fully closes.
                    System.exit(0);
                }
            });

            //show alert
            android.app.AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        } else if (mobileConnection != null && mobileConnection.isConnectedOrConnecting()) {
            // Prefs is initialised here, before the watcher, onClick and request builders read it.
            Prefs.init(getApplicationContext());
            ThemePrefs.setTheme(GetStarted.this, 3);
            setContentView(R.layout.get_started_activity);
            horizontalProgress = (ProgressBar) findViewById(R.id.progress_horiz);
            activateButton = (Button) findViewById(R.id.bn_activate);
            countryField = (EditText) findViewById(R.id.ed_country);
            dialCodeField = (EditText) findViewById(R.id.ed_DialCode);
            phoneNumberField = (EditText) findViewById(R.id.myPhoneNumber);
            nationalIdField = (EditText) findViewById(R.id.iDnumber);
            countryFlag = (ImageView) findViewById(R.id.iv_country);
            saccoLogo = findViewById(R.id.iv_sacco);
            countryLayout = (LinearLayout) findViewById(R.id.layout_country);
            // Prefills the number read from the device through AppUtils; the watcher is added
            // afterwards, so this text does not trigger a lookup.
            phoneNumberField.setText(AppUtils.getLocalPhoneNumber(getApplicationContext()));
            selectedSaccoView = (TextView) findViewById(R.id.selected_sacco1);
            activateLayout = (LinearLayout) findViewById(R.id.activate_layout);
            loginButton = (Button) findViewById(R.id.bnt_login);
            selectSaccoLabel = findViewById(R.id.tv_select_sacco);
            rootLayout = (RelativeLayout) findViewById(R.id.relative);
            countryField.setOnClickListener(this);
            activateButton.setOnClickListener(this);
            selectedSaccoView.setOnClickListener(this);
            loginButton.setOnClickListener(this);
            countryFlag.setOnClickListener(this);
            selectSaccoLabel.setOnClickListener(this);
            saccoLogo.setOnClickListener(this);
            countryLayout.setOnClickListener(this);
            dialCodeField.setOnClickListener(this);
            phoneNumberField.requestFocus();
            phoneNumberField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // A number such as "0712345678" is flagged and never looked up; the field
                    // expects the number without its leading zero.
                    if (s.toString().startsWith("0")) {
                        phoneNumberField.setError("Please start with 7********");
                    } else {
                        phoneNumberField.setError(null);
                        // Fires each time the trimmed text reaches exactly 9 characters; with dial
                        // code "+1" and typed "712345678", fullMsisdn becomes "+1712345678".
                        if (s.toString().trim().length() == 9) {
                            fullMsisdn = dialCodeField.getText().toString() + phoneNumberField.getText().toString().trim();
                            Prefs.putString("msisdn", fullMsisdn);
                            try {
                                // A stored device id means the device is already registered, so
                                // the corporate-number dialog opens directly; otherwise
                                // authenticateNumber registers first and opens the same dialog on
                                // success.
                                if (Prefs.getString("DEVICE_ID", null) != null) {
                                    showDialog(ApiClient.getCorporateNumberPath);
                                } else {
                                    authenticateNumber(fullMsisdn);
                                }
                            } catch (java.lang.NullPointerException e) {
                                // A NullPointerException in the lookup hides the progress bar and
                                // shows the connection-lost alert.
                                horizontalProgress.setVisibility(View.GONE);
                                AppUtils.showAlertDialog(GetStarted.this, "Connection Lost", "We are unable to communicate with the server at the moment. \n Please bear with us. Will get back shortly.\n\nThank you for your support");
                            }
                        }
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            // Starts with the country, dial code and flag AppUtils derives from the device.
            setCountry(AppUtils.getCountryName(getApplicationContext()), AppUtils.getCountryDialCode(getApplicationContext()), AppUtils.getCountryFlag(getApplicationContext()).intValue());
        } else {
            // No layout is set here, so the alert appears over an empty activity.
            AppUtils.showAlertDialog(this, "Attention", "No Internet Connection!");
        }
    }

    @Override
    public void onClick(View v) {
        // Three views open the country picker and three open the sacco selection, so any of them
        // works as a tap target.
        switch (v.getId()) {
            case R.id.ed_country:
                showCountryPicker();
                break;
            case R.id.ed_DialCode:
                showCountryPicker();
                break;
            case R.id.iv_country:
                showCountryPicker();
                break;
            case R.id.selected_sacco1:
                validateSaccoSelection();
                break;
            case R.id.tv_select_sacco:
                validateSaccoSelection();
                break;
            case R.id.iv_sacco:
                validateSaccoSelection();
                break;
            case R.id.bn_activate:
                try {
                    // A NullPointerException while building or sending the registration only hides
                    // the progress bar.
                    submitRegistration();
                } catch (java.lang.NullPointerException e) {
                    e.printStackTrace();
                    horizontalProgress.setVisibility(View.GONE);
                }
                break;
            case R.id.bnt_login:
                // matches("") is true only for empty text, so whitespace-only input goes on and is
                // trimmed to an empty number.
                if (phoneNumberField.getText().toString().matches("")) {
                    showSnackbar("Please enter your phone Number..");
                } else {
                    // Same path as the text watcher, but without its nine-character and
                    // leading-zero checks.
                    fullMsisdn = dialCodeField.getText().toString() + phoneNumberField.getText().toString().trim();
                    try {
                        Prefs.putString("msisdn", fullMsisdn);
                        if (Prefs.getString("DEVICE_ID", null) != null) {
                            showDialog(ApiClient.getCorporateNumberPath);
                        } else {
                            authenticateNumber(fullMsisdn);
                        }
                    } catch (java.lang.NullPointerException e) {
                        horizontalProgress.setVisibility(View.GONE);
                        AppUtils.showAlertDialog(GetStarted.this, "Connection Lost", "We are unable to communicate with the server at the moment. \n Please bear with us. Will get back shortly.\n\nThank you for your support");
                    }
                }
                break;

        }
    }

    private void validateSaccoSelection() {
        // The phone number and national ID must both be non-empty before the sacco list can open.
        if (phoneNumberField.getText().toString().matches("") || nationalIdField.getText().toString().matches("")) {
            Toast.makeText(getApplicationContext(), "Above Fields Required First", Toast.LENGTH_SHORT).show();
        } else {
            AppUtils.hideKeyboard(GetStarted.this);
            // Unlike the other builders this one does not trim the number.
            fullMsisdn = dialCodeField.getText().toString() + phoneNumberField.getText().toString();
            String dialCode = dialCodeField.getText().toString();
            // Stores the dial code without its first character, so "+1" becomes "1"; an empty dial
            // code field makes substring(1) throw.
            AppUtils.SettingsStore.putSetting(getApplicationContext(), "msdnCode", dialCode.substring(1));
            nationalId = nationalIdField.getText().toString();
            // Opens the dialog in active-saccos mode, which lists every sacco rather than those
            // tied to the number.
            showDialog(ApiClient.getActiveSaccosPath);
        }
    }

    /**
     * Sends credentials, device id, msisdn, the given corporate number and the stored company id,
     * and puts the member into the session on success.
     */
    private void fetchMemberDetails(String corporateNo) {
        String deviceId = Prefs.getString("DEVICE_ID", null);
        horizontalProgress.setVisibility(View.VISIBLE);
        ApiClient.postRequestWithToken(this, ApiClient.getMemberDetailsPath,
                "{\n" +
                        "  \"authorization_credentials\": {\n" +
                        "    \"api_key\": " + jsonString(AppSession.getInstance().getTokenStore().getApiKey()) + ",\n" +
                        "    \"device_id\": " + jsonString(deviceId) + ",\n" +
                        "    \"token\": " + jsonString(AppSession.getInstance().getTokenStore().getToken()) + "\n" +
                        "  },\n" +
                        "  \"msisdn\": " + jsonString(fullMsisdn.trim()) + ",\n" +
                        "   \"corporate_no\": " + jsonString(corporateNo) + ",\n" +
                        "   \"company_id\": " + jsonString(AppUtils.SettingsStore.getSetting(getApplicationContext(), "companyId")) + "\n}",
                new ApiClient.ResponseCallback() {
                    @Override
                    public void onResponse(String result) {
                        // The raw response is stored before parsing, so even failed or
                        // unregistered replies overwrite MemberDetails.
                        AppUtils.SettingsStore.putSetting(GetStarted.this, "MemberDetails", result);
                        horizontalProgress.setVisibility(View.GONE);
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            // is_successful false gives a connect error; true with registered
                            // false gives a not-registered message; only both true build a Record.
                            if (jsonObject.getBoolean("is_successful")) {
                                if (!jsonObject.getBoolean("registered")) {
                                    showSnackbar("member not registered");
                                } else {
                                    // Every field is read with getString/getBoolean, so one
                                    // missing key throws JSONException, caught below, and no
                                    // record is set.
                                    Record record = new Record(jsonObject.getString("member_no"),
                                            jsonObject.getString("member_name"),
                                            jsonObject.getString("member_ID"),
                                            jsonObject.getString("gender"),
                                            jsonObject.getString("address"),
                                            jsonObject.getString("date_of_birth"),
                                            jsonObject.getString("Email"),
                                            jsonObject.getString("registration_date"),
                                            jsonObject.getString("employer_code"),
                                            jsonObject.getString("monthly_contribution"),
                                            jsonObject.getBoolean("registered"),
                                            jsonObject.getString("error")
                                    );
                                    record.setMsisdn(fullMsisdn);
                                    AppSession.getInstance().setMemberRecord(record);
                                    // Navigates only when the SMSVerify setting is not "true"; an
                                    // already verified member stays on this screen with the record
                                    // set.
                                    if (!AppUtils.SettingsStore.getSetting(GetStarted.this, "SMSVerify").equalsIgnoreCase("true")) {
                                        // The corporate number goes along as an extra for the
                                        // verification screen.
                                        startActivity(new Intent(getApplicationContext(), SMSVerify.class).putExtra("CorporateNo", corporateNo));
                                        finish();
                                    }
                                }
                            } else {
                                showSnackbar("Could not connect to your account...");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }


    public void showCountryPicker() {
        final CountryPicker picker = CountryPicker.newInstance(getResources().getString(R.string.select_countty));
        picker.show(getSupportFragmentManager(), getResources().getString(R.string.COUNTRY_PICKER));
        // The listener is set after show; a pick fills the three country fields and closes the
        // picker.
        picker.setListener(new CountryPickerListener() {
            @Override
            public void onSelectCountry(String name, String code, String dialCode, int flagDrawableResID) {
                setCountry(name, dialCode, flagDrawableResID);
                picker.dismiss();
            }
        });
    }


    public void setCountry(String name, String dialCode, int flagResId) {
        countryField.setText(name);
        dialCodeField.setText(dialCode);
        countryFlag.setImageResource(flagResId);
    }

    private void showSaccoList(List<SaccoInfo> saccoInfoList) {
        // Passing this activity as listener routes the user's pick to onSaccoSelected.
        SaccoSelectAdapter adapter = new SaccoSelectAdapter(GetStarted.this, saccoInfoList, GetStarted.this);
        saccoList.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        saccoList.setAdapter(adapter);
        saccoList.setHasFixedSize(false);
    }

    /**
     * Inflates a new layout on every call and repoints the view fields to it; the path picks the
     * loader, and any other path leaves the dialog empty.
     */
    public void showDialog(final String path) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogLayout = LayoutInflater.from(this).inflate(R.layout.alert, null);
        saccoList = (RecyclerView) dialogLayout.findViewById(R.id.recyclerView);
        dialogProgress = (ProgressBar) dialogLayout.findViewById(R.id.progressbar);
        saccoProgress = (ProgressBar) dialogLayout.findViewById(R.id.progress_sacco);
        selectedSaccoText = (TextView) dialogLayout.findViewById(R.id.selected_sacco);
        dialogTitle = (TextView) dialogLayout.findViewById(R.id.title);
        builder.setView(dialogLayout);
        saccoDialog = builder.create();
        saccoDialog.show();
        if (path.equals(ApiClient.getActiveSaccosPath)) {
            loadSaccos();
        }
        if (path.equals(ApiClient.getCorporateNumberPath)) {
            loadSaccosForMsisdn();
        }
    }

    /**
     * Sends only the authorization credentials, so the server returns every active sacco, not just
     * those for this number.
     */
    private void loadSaccos() {
        dialogProgress.setVisibility(View.VISIBLE);
        String deviceId = Prefs.getString("DEVICE_ID", null);
        ApiClient.postRequestWithToken(this, ApiClient.getActiveSaccosPath, "{\n" +
                        "  \"authorization_credentials\": {\n" +
                        "    \"api_key\": " + jsonString(AppSession.getInstance().getTokenStore().getApiKey()) + ",\n" +
                        "    \"device_id\": " + jsonString(deviceId) + ",\n" +
                        "    \"token\": " + jsonString(AppSession.getInstance().getTokenStore().getToken()) + "\n" +
                        "  }\n" +
                        "}",
                new ApiClient.ResponseCallback() {
                    @Override
                    public void onResponse(String result) {
                        dialogProgress.setVisibility(View.GONE);

                        try {
                            JSONObject rootObject = new JSONObject(result);
                            if (rootObject.getBoolean("is_successful")) {
                                JSONArray companyDetails = rootObject.getJSONArray("sacco_details");
                                List<SaccoInfo> saccoInfoList = new ArrayList<>();

                                for (int i = 0; i < companyDetails.length(); i++) {
                                    JSONObject companyObject = companyDetails.getJSONObject(i);
                                    // CompanyID is passed as an empty string here, unlike in
                                    // loadSaccosForMsisdn.
                                    SaccoInfo saccoInfo = new SaccoInfo(companyObject.getString("sacco_name"),
                                            companyObject.getString("corporate_no"),
                                            companyObject.getString("corporate_no2"),
                                            companyObject.getString("logo"),
                                            companyObject.getString("email"),
                                            companyObject.getString("contact"), "");
                                    saccoInfoList.add(saccoInfo);
                                    // setCacheStore is called once for each sacco, in list order.
                                    AppSession.getInstance().setCacheStore(saccoInfo);
                                }
                                showSaccoList(saccoInfoList);
                            } else {
                                // On a server error the dialog stays open with its progress
                                // hidden, and an alert shows the error text.
                                String mError = rootObject.getString("error");
                                AppUtils.showAlertDialog(GetStarted.this, "Error", mError);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Uses the corporate number from the session credentials and the static nationalId; if
     * validateSaccoSelection never ran, nationalId is null and is sent as the string "null".
     */
    public void submitRegistration() {
        horizontalProgress.setVisibility(View.VISIBLE);
        ApiClient.postRequestWithToken(this, ApiClient.virtualRegistrationPath, "{\n" +
                        "  \"authorization_credentials\": {\n" +
                        "    \"api_key\": " + jsonString(AppSession.getInstance().getTokenStore().getApiKey()) + ",\n" +
                        "    \"token\": " + jsonString(AppSession.getInstance().getTokenStore().getToken()) + "\n" +
                        "  },\n" +
                        "  \"msisdn\": " + jsonString(fullMsisdn) + ",\n" +
                        "  \"corporate_no\": " + jsonString(AppSession.getInstance().getCredentials().getCorporateNo()) + ",\n" +
                        "  \"national_id\": " + jsonString(nationalId) + "\n" +
                        "}",
                new ApiClient.ResponseCallback() {
                    @Override
                    public void onResponse(String result) {
                        horizontalProgress.setVisibility(View.GONE);
                        try {
                            JSONObject rootObject = new JSONObject(result);
                            // is_successful is read with getString, which turns a boolean into
                            // "true" or "false", so both string and boolean replies compare here.
                            if (rootObject.getString("is_successful").equalsIgnoreCase("true")) {
                                // The alert title comes from the stored sacco_name setting.
                                AppUtils.showAlertDialog(GetStarted.this, AppUtils.SettingsStore.getSetting(GetStarted.this, "sacco_name"), "Registration Successful, You will be contacted Shortly");
                            } else {
                                String error = rootObject.getString("error");
                                AppUtils.showAlertDialog(GetStarted.this, error, "Registration Failed, You will be contacted Shortly");
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Asks the server for the saccos linked to fullMsisdn; success fills the dialog list, failure
     * closes the dialog and shows an alert.
     */
    public void loadSaccosForMsisdn() {
        saccoProgress.setVisibility(View.VISIBLE);
        AppUtils.hideKeyboard(GetStarted.this);
        String deviceId = Prefs.getString("DEVICE_ID", null);
        ApiClient.postRequestWithToken(this, ApiClient.getCorporateNumberPath,
                "{\n" +
                        "  \"authorization_credentials\": {\n" +
                        "    \"api_key\": " + jsonString(AppSession.getInstance().getTokenStore().getApiKey()) + ",\n" +
                        "    \"device_id\": " + jsonString(deviceId) + ",\n" +
                        "    \"token\": " + jsonString(AppSession.getInstance().getTokenStore().getToken()) + "\n" +
                        "  },\n" +
                        "  \"msisdn\": " + jsonString(fullMsisdn) + "\n" +
                        "}\n",
                new ApiClient.ResponseCallback() {
                    @Override
                    public void onResponse(String result) {
                        try {
                            List<SaccoInfo> saccoinfoList = new ArrayList<>();
                            JSONObject jsonObject = new JSONObject(result);
                            // The progress spinner is hidden only on success or failure; it stays
                            // visible until a reply is parsed.
                            if (jsonObject.getBoolean("is_successful")) {
                                saccoProgress.setVisibility(View.GONE);
                                JSONArray saccoArray = jsonObject.getJSONArray("sacco_info");
                                for (int i = 0; i < saccoArray.length(); i++) {
                                    JSONObject saccoObject = saccoArray.getJSONObject(i);
                                    // This reply includes CompanyID, which the active-sacco list
                                    // leaves empty.
                                    SaccoInfo saccoInfo = new SaccoInfo(saccoObject.getString("sacco_name"),
                                            saccoObject.getString("corporate_no"),
                                            saccoObject.getString("corporate_no2"),
                                            saccoObject.getString("logo"),
                                            saccoObject.getString("email"),
                                            saccoObject.getString("contact"),
                                            saccoObject.getString("CompanyID"));
                                    saccoinfoList.add(saccoInfo);
                                }
                                showSaccoList(saccoinfoList);
                            } else {
                                saccoProgress.setVisibility(View.GONE);
                                String mError = jsonObject.getString("error");
                                // The dialog is closed before the alert so the alert is not hidden
                                // behind it.
                                saccoDialog.dismiss();
                                // With dial code exactly "+267", only the two error texts matched
                                // below produce an alert; any other text shows nothing.
                                if (dialCodeField.getText().toString().equals("+267")) {
                                    switch (mError) {
                                        case "Please contact your sacco to Activate you on Msacco+":
                                            AppUtils.showAlertDialog(GetStarted.this, "Alert", "Please contact your sacco to Activate you on CoopMIS");
                                            break;
                                        case "Customer not Registered":
                                            AppUtils.showAlertDialog(GetStarted.this, "Alert", mError + ". Call 70000000 for help");
                                            break;
                                    }
                                } else {
                                    // For every other dial code the server error is shown with a
                                    // help line appended.
                                    AppUtils.showAlertDialog(GetStarted.this, "Alert", mError + ". Call 0700000000 for help");
                                }
                            }

                        } catch (JSONException e) {
                            // A parse error hides the spinner but leaves the dialog open.
                            e.printStackTrace();
                            saccoProgress.setVisibility(View.GONE);
                        }
                    }
                });
    }

    private static String jsonString(Object value) {
        // String.valueOf turns null into "null" and quote adds quotes and escapes, so a"b becomes
        // "a\"b" and null becomes the JSON string "null", not JSON null.
        return JSONObject.quote(String.valueOf(value));
    }

    private void showSnackbar(String snack) {
        // 2000 is a custom duration in milliseconds; rootLayout is set only in the mobile-data
        // branch of onCreate.
        Snackbar snackbar = Snackbar.make(rootLayout, snack, 2000);
        snackbar.getView().setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.blue));
        snackbar.setActionTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
        snackbar.show();
    }

    @Override
    public void onSaccoSelected(String selectedSacco) {
        try {
            saccoDialog.dismiss();
            selectedSaccoView.setText(selectedSacco);
            // A stored value of "0" means no sacco has been chosen, so the member lookup is
            // skipped.
            String corporateNo = AppUtils.SettingsStore.getSetting(GetStarted.this, "SMSVerificationCorporateNumber");

            if (!corporateNo.equalsIgnoreCase("0")) {
                try {
                    // Details are fetched with UserDetails.currentSession as the corporate number,
                    // not the setting read above.
                    fetchMemberDetails(UserDetails.currentSession);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                AppUtils.showToast(GetStarted.this, "Please select the Sacco");
            }

        } catch (java.lang.NullPointerException e) {
            // Any NullPointerException while closing the dialog or reading the setting ends as
            // this toast.
            AppUtils.showToast(getApplicationContext(), "Please select Sacco");
        }
    }

    /**
     * Registers the device for the number first; only after success does the corporate-number
     * dialog open.
     */
    private void authenticateNumber(String msisdn) {
        ApiClient.registerDevice(this, msisdn, new SessionListener() {
            @Override
            public void onSuccess() {
                showDialog(ApiClient.getCorporateNumberPath);
            }

            @Override
            public void onFailure() {
                // Shows whatever ApiClient.lastError holds after the failed registration.
                GetStarted.this.showAlert("Authentication Error", ApiClient.lastError);
            }
        });
    }

    /**
     * Both buttons only dismiss the dialog; no other action follows either one.
     */
    public void showAlert(String title, String message) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                arg0.dismiss();
            }
        });
        alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                arg0.dismiss();
            }
        });
        alertDialogBuilder.show();
    }

}
