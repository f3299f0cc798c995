/*
 * Static helpers shared by screens: toasts, alerts built on one common layout with different OK
 * behaviour, SIM toolkit launch, country and phone lookups, a PIN prompt, date formatting and a
 * key-value store. SettingsStore keeps string settings in one private preference file and returns
 * "0" for missing keys; openActivityIfActivated reads that "0" as no default account.
 * isNetworkAvailable needs the application context stored by getInstance, so getInstance must run
 * first. confirmPin calls getInstance itself, checks the network, then checks the typed PIN
 * against ApiClient.getPin.
 */
package unnamed;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.brivevo.coopMIS.R;
import com.brivevo.coopMIS.Utils.FloatingWindow;
import com.mukesh.countrypicker.fragments.CountryPicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AppUtils {

    /**
     * Starts the FloatingWindow service first, then the SIM toolkit. When the package has no
     * launch intent, an explicit intent to its StkLauncherActivity is started and the method
     * returns. An ActivityNotFoundException from that start ends the method quietly.
     */
    public static void launchSimToolkit(Context context) {
        context.startService(new Intent(context, FloatingWindow.class));
        // getLaunchIntentForPackage returns null when the package is not installed or has no
        // launcher entry.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage("com.android.stk");
        try {
            if (intent == null) {
                Intent i = new Intent();
                // FLAG_ACTIVITY_NEW_TASK lets the start work from a context that is not an
                // Activity.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.addCategory(Intent.CATEGORY_LAUNCHER);
                i.setAction(Intent.ACTION_MAIN);
                i.setType("text/plain");
                i.setComponent(new ComponentName("com.android.stk", "com.android.stk.StkLauncherActivity"));
                context.startActivity(i);
                return;
            }else if (intent == null) {
                Intent i = new Intent();
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.addCategory(Intent.CATEGORY_LAUNCHER);
                i.setAction(Intent.ACTION_MAIN);
                i.setType("text/plain");
                i.setComponent(new ComponentName("com.android.stk", "com.android.stk.StkMain"));
                context.startActivity(i);
                return;
            }
        } catch (android.content.ActivityNotFoundException anfe) {
            return;
        }
        if (intent == null) {
            Intent i = new Intent();
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.addCategory(Intent.CATEGORY_LAUNCHER);
            i.setAction(Intent.ACTION_MAIN);
            i.setType("text/plain");
            i.setComponent(new ComponentName("com.android.stk", "com.android.stk.StkLauncherActivity"));
            context.startActivity(i);
        } else if (intent == null) {
            Intent i = new Intent();
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.addCategory(Intent.CATEGORY_LAUNCHER);
            i.setAction(Intent.ACTION_MAIN);
            i.setType("text/plain");
            i.setComponent(new ComponentName("com.android.stk", "com.android.stk.StkMain"));
            context.startActivity(i);
        } else if (intent == null) {
            intent = context.getPackageManager().getLaunchIntentForPackage("com.mediatek.StkSelection");
            context.startActivity(intent);
        } else {
            // Reached only with a non-null launch intent, since a null one has already returned or
            // been caught inside the try above.
            context.startActivity(intent);
        }
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static void openActivityIfActivated(Context context, Class<?> cls) {
        // A stored "0" means no account is activated, and getSetting also returns "0" when the key
        // was never written, so both cases show the alert instead.
        if (SettingsStore.getSetting(context, "default_account").equalsIgnoreCase("0")) {
            showAlertDialog(context, "Activate Account", "Please activate your account to be able to transact");
        } else {
            // The default account becomes the current session before the screen is started, so it
            // is in place when cls opens.
            UserDetails.setCurrentSession(SettingsStore.getSetting(context, "default_account"));
            Intent intent = new Intent(context, cls);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    public static String getCountryName(Context context) {
        // Each country helper builds a CountryPicker only to read the user's detected country from
        // it; the dialog is not shown.
        CountryPicker picker = CountryPicker.newInstance("Select Country");  // dialog title
        return picker.getUserCountryInfo(context).getName();
    }

    public static String getCountryDialCode(Context context) {
        CountryPicker picker = CountryPicker.newInstance("Select Country");  // dialog title
        return picker.getUserCountryInfo(context).getDialCode();
    }

    public static Integer getCountryFlag(Context context) {
        CountryPicker picker = CountryPicker.newInstance("Select Country");  // dialog title
        return picker.getUserCountryInfo(context).getFlag();
    }

    public static String getPhoneNumber(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // getLine1Number can return null or an empty string when the SIM does not expose its
        // number.
        return telephonyManager.getLine1Number();
    }

    public static String getLocalPhoneNumber(Context context) {
        String phone = getPhoneNumber(context);
        if (phone != null && phone.length() > 2) {
            // Drops only the first character, so "+123456789" becomes "123456789"; null, or a
            // number of two characters or fewer, gives null.
            return phone.substring(1);
        }
        return null;
    }

    public static void showAlertDialog(Context context, String title, String message) {
        // Any exception while inflating or showing is swallowed, so a failed alert is silently
        // skipped and the caller never learns of it.
        try {
            AlertDialog.Builder alert = new AlertDialog.Builder(context);
            LayoutInflater inflater = LayoutInflater.from(context);
            View v = inflater.inflate(R.layout.alert_registration, null);
            TextView txtTitle = (TextView) v.findViewById(R.id.title1);
            TextView txtMessage = (TextView) v.findViewById(R.id.message);
            txtTitle.setText(title);
            txtMessage.setText(message);
            alert.setView(v);
            alert.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            alert.show();
        } catch (Exception e) {

        }
    }

    /**
     * When finishOnOk is true, OK also finishes the screen, so context must then be an Activity.
     */
    public static void showFinishableAlert(Context context, String title, String message, boolean finishOnOk) {
        // Builds the same layout as showAlertDialog; OK always dismisses, and also finishes the
        // screen when finishOnOk is set.
        try {
            AlertDialog.Builder alert = new AlertDialog.Builder(context);
            LayoutInflater inflater = LayoutInflater.from(context);
            View v = inflater.inflate(R.layout.alert_registration, null);
            TextView txtTitle = (TextView) v.findViewById(R.id.title1);
            TextView txtMessage = (TextView) v.findViewById(R.id.message);
            txtTitle.setText(title);
            txtMessage.setText(message);
            alert.setView(v);
            alert.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if (finishOnOk) {
                        dialog.dismiss();
                        ((Activity) context).finish();
                    } else {
                        dialog.dismiss();
                    }
                }
            });
            // Not cancelable, so back or an outside tap cannot close the dialog without running
            // the OK handler and the finish it may trigger.
            alert.setCancelable(false);
            alert.show();
        } catch (Exception e) {

        }
    }

    public static void showResetAlert(final Context context, String title, String message) {
        // Unlike the other alerts, nothing here catches failures. OK resets the "counter" setting
        // to "0" and opens the app's store page.
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.alert_registration, null);
        TextView txtTitle = (TextView) v.findViewById(R.id.title1);
        TextView txtMessage = (TextView) v.findViewById(R.id.message);
        txtTitle.setText(title);
        txtMessage.setText(message);
        alert.setView(v);
        alert.setNeutralButton("Okay", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                SettingsStore.putSetting(context, "counter", "0");
                openPlayStore(context);
            }
        });
        alert.show();

    }

    public static void openPlayStore(Context context) {
        final String appPackageName = context.getPackageName(); // getPackageName() from Context or Activity object
        try {
            // Tries the store app's market scheme first and falls back to the web page when no
            // activity handles it; if the fallback also has no handler, its exception propagates
            // to the caller.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (android.content.ActivityNotFoundException anfe) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }

    }

    /**
     * Every setting is stored as a string in one private file. Writes use apply, which updates
     * memory at once and saves to disk asynchronously. getSetting returns "0" for absent keys, so
     * a stored "0" and a missing key look the same.
     */
    public static class SettingsStore {

        public static void putSetting(Context context, String key, String value) {
            SharedPreferences.Editor editor = context.getSharedPreferences("com.brivevo.coopMIS.pref", Context.MODE_PRIVATE).edit();
            editor.putString(key, value);
            editor.apply();
        }

        public static String getSetting(Context context, String key) {
            SharedPreferences prefs = context.getSharedPreferences("com.brivevo.coopMIS.pref", Context.MODE_PRIVATE);
            return prefs.getString(key, "0");
        }

    }

    /**
     * Eagerly created singleton. appContext is static and replaced on each getInstance call; it
     * holds the application context rather than the caller's, so no Activity is kept by this
     * field.
     */
    private static AppUtils instance = new AppUtils();
    static Context appContext;

    public static AppUtils getInstance(Context context) {
        appContext = context.getApplicationContext();
        return instance;
    }

    ConnectivityManager connectivityManager;
    /**
     * Keeps its last value: if the lookup below throws, the previous result (false at first) is
     * returned.
     */
    boolean networkAvailable = false;

    /**
     * True only when an active network exists and reports itself both available and connected.
     */
    public boolean isNetworkAvailable() {
        try {
            connectivityManager = (ConnectivityManager) appContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE);


            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();

            networkAvailable = activeNetwork != null
                    && activeNetwork.isAvailable()
                    && activeNetwork.isConnected();
        } catch (Exception e) {
        }
        return networkAvailable;
    }

    /**
     * Static and shared by every prompt; holds the last PIN typed into any confirmPin dialog.
     */
    static String enteredPin;
    static boolean hasInternet = false;

    /**
     * With no network, only a "No Internet Connection!" alert is shown and no prompt appears. On
     * Confirm, the trimmed input is compared with ApiClient.getPin. A match calls the callback
     * with "true"; a wrong or empty entry shows an alert instead. Cancel and wrong entries never
     * call the callback.
     */
    public static void confirmPin(final Context context, final PinCallback callback) {

        hasInternet = AppUtils.getInstance(context).isNetworkAvailable();
        if (hasInternet) {
            android.app.AlertDialog.Builder alertDialog = new android.app.AlertDialog.Builder(context);
            alertDialog.setTitle("Please enter your pin to proceed");
            LayoutInflater inflater = LayoutInflater.from(context);
            View subView = inflater.inflate(R.layout.pin_confirm, null);
            final EditText passwordField = (EditText) subView.findViewById(R.id.et_otp_code);
            CheckBox checkBox = (CheckBox) subView.findViewById(R.id.code_chk);
            alertDialog.setView(subView);
            alertDialog.setCancelable(false);
            // Ticking the box removes the transformation so the PIN is readable; unticking
            // restores the masking.
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        passwordField.setTransformationMethod(null);
                    } else {
                        passwordField.setTransformationMethod(new PasswordTransformationMethod());
                    }
                }
            });
            alertDialog
                    .setCancelable(false)
                    .setPositiveButton("Confirm",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    // Trimmed before the check, so " 1234 " is compared as "1234".
                                    enteredPin = passwordField.getText().toString().trim();
                                    if (enteredPin != null && enteredPin != "" && !enteredPin.equals("")) {
                                        if (!enteredPin.equals(ApiClient.getPin())) {
                                            AppUtils.showAlertDialog(context, "Attention", "Enter the correct password");
                                        } else {
                                            callback.onPinConfirmed("true");
                                        }
                                    } else {
                                        AppUtils.showAlertDialog(context, "Attention", "Enter your password");
                                    }

                                }
                            })
                    .setNegativeButton("Cancel",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.cancel();
                                }
                            });
            android.app.AlertDialog alert = alertDialog.create();
            alert.show();

        } else {
            AppUtils.showAlertDialog(context, "Attention", "No Internet Connection!");
        }

    }


    public static void hideKeyboard(Activity mActivity) {
        // Does nothing when no view in the activity has focus.
        View view = mActivity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    /**
     * Expects "yyyy-MM-dd HH:mm:ss" and returns "EEE, d MMM yyyy at HH:mm" in US English; any
     * other text is returned as it came.
     */
    public static String formatDate(String date) {
        // Formatters are created on each call rather than shared, since SimpleDateFormat keeps
        // mutable state and is not thread-safe. parse reads from the start of the string and
        // ignores any text after the seconds.
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, d MMM yyyy", Locale.US);
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.US);

        String time = null;
        Date d = null;
        try {
            d = inputFormat.parse(date);
            // The date part and the HH:mm time both come from the same parsed value and are joined
            // with " at ".
            time = timeFormat.format(d);
        } catch (ParseException e) {
            e.printStackTrace();
            // Unparseable input is returned unchanged after its stack trace is printed.
            return date;
        }
        return dateFormat.format(d) + " at " + time;
    }

    public static void showAlertAndExit(final Activity activity, String title, String message) {
        // The builder uses the activity, while the layout is inflated with the application
        // context. The dialog stays cancelable, so back closes it without finishing the activity;
        // only OK finishes it.
        android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(activity);
        LayoutInflater inflater = LayoutInflater.from(activity.getApplicationContext());
        View v = inflater.inflate(R.layout.alert_registration, null);
        TextView txtTitle = (TextView) v.findViewById(R.id.title1);
        TextView txtMessage = (TextView) v.findViewById(R.id.message);
        txtTitle.setText(title);
        txtMessage.setText(message);
        alert.setView(v);
        alert.setNeutralButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                activity.finish();
            }
        });
        alert.show();

    }



}
