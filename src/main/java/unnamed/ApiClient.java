/*
 * Sends every server request the app makes. postRequest joins the stored server address and a
 * path, posts the JSON body on a new thread, and passes the reply text back on the main thread.
 * The credentials object it builds reads the api key and token that registerDevice stores through
 * AppSession's token store, and refreshToken later replaces the token. The login PIN is held here
 * in a static field for the screens to compare or resend.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;

/**
 * Talks to the sacco's mobile-banking server. Each path below is appended to the server address
 * setting; bodies are posted as JSON off the main thread and every reply (or an I/O failure as
 * {"is_successful":false,"error":...}) is handed to the callback on the main thread.
 */
public class ApiClient {

    /**
     * Paths are appended to the trimmed "server_url" with no separator added, so the stored
     * address has to end with "/" for a path such as "login" to form a separate segment.
     */
    public static final String airtimeTopUpPath = "airtimeTopUp";
    public static final String fundsTransferPath = "fundsTransfer";
    public static final String getActiveFosaAccountsPath = "getActiveFosaAccounts";
    public static final String getActiveLoansPath = "getActiveLoans";
    public static final String getActiveSaccosPath = "getActiveSaccos";
    public static final String getAllAccountsPath = "getAllAccounts";
    public static final String getBalanceEnquiryPath = "getBalanceEnquiry";
    public static final String getBanksPath = "getBanks";
    public static final String getCorporateNumberPath = "getCorporateNumber";
    public static final String getCreditableAccountsPath = "getCreditableAccounts";
    public static final String getDebitableAccountsPath = "getDebitableAccounts";
    public static final String getLoanGuaranteedPath = "getLoanGuaranteed";
    public static final String getLoanGuarantorsPath = "getLoanGuarantors";
    public static final String getLoanStatusPath = "getLoanStatus";
    public static final String getLoanTypesPath = "getLoanTypes";
    public static final String getMaximumLoanAmountPath = "getMaximumLoanAmount";
    public static final String getMemberDetailsPath = "getMemberDetails";
    public static final String getMiniStatementPath = "getMiniStatement";
    public static final String getNextOfKinPath = "getNextOfKin";
    public static final String getPaybillKeywordsPath = "getPaybillKeywords";
    public static final String getSaccoFeaturesPath = "getSaccoFeatures";
    public static final String getTransferDestinationsPath = "getTransferDestinations";
    public static final String iswBillersEnquiryPath = "iswBillersEnquiry";
    public static final String iswBillersPaymentAdvicePath = "iswBillersPaymentAdvice";
    public static final String iswCreateWalletPath = "iswCreateWallet";
    public static final String iswGetBanksPath = "iswGetBanks";
    public static final String iswGetWalletBalancePath = "iswGetWalletBalance";
    public static final String iswGetWalletDetailsPath = "iswGetWalletDetails";
    public static final String iswWalletTopUpPath = "iswWalletTopUp";
    public static final String iswWalletTransactionPath = "iswWalletTransaction";
    public static final String loginPath = "login";
    public static final String repayLoanPath = "repayLoan";
    public static final String requestLoanPath = "requestLoan";
    public static final String requiresGuarantorsPath = "requiresGuarantors";
    public static final String requiresInstallmentsPath = "requiresInstallments";
    public static final String resetPinPath = "resetPin";
    public static final String sendSms2Path = "sendSms2";
    public static final String stkPushPath = "stkPush";
    public static final String transferToBankPath = "transferToBank";
    public static final String virtualRegistrationPath = "virtualRegistration";
    public static final String withdrawFundsPath = "withdrawFunds";
    public static final String changePinPath = "changePin";
    public static final String iswMiniStatementPath = "iswMiniStatement";

    /**
     * Message of the last failed registerDevice call.
     */
    public static String lastError;
    /**
     * Kept only in memory, not written to Prefs, so it is null until setPin runs and after the
     * process restarts.
     */
    private static String pin;

    public interface ResponseCallback {
        void onResponse(String response);
    }

    /**
     * Identical to postRequest; the token travels inside the body's authorization_credentials, not
     * in a header.
     */
    public static void postRequestWithToken(Context context, String path, String body, ResponseCallback callback) {
        postRequest(context, path, body, callback);
    }

    public static void postRequest(Context context, String path, final String body, final ResponseCallback callback) {
        // Opened here so that a path can be posted from any screen, even before that screen has
        // set up Prefs.
        Prefs.init(context);
        final String url = Prefs.getServerUrl("server_url").trim() + path;
        // Made on the caller's thread but bound to the main looper, so the callback always runs on
        // the UI thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        // Each request gets its own new thread; replies can arrive in any order, regardless of the
        // order the calls were made.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String reply;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.setDoOutput(true);
                    // The body is sent as UTF-8 bytes, and try-with-resources closes the stream
                    // before the reply is read.
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body.getBytes("UTF-8"));
                    }
                    // The "\A" delimiter makes the whole stream one token, so the full reply is
                    // read in one go; an empty body gives "", which callers' JSONObject parsing
                    // rejects.
                    try (Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A")) {
                        reply = scanner.hasNext() ? scanner.next() : "";
                    }
                } catch (Exception e) {
                    // String.valueOf turns a null message into "null", and quote escapes it, so
                    // callers always get JSON with is_successful false.
                    reply = "{\"is_successful\":false,\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
                }
                // Copied into a final local so the posted Runnable can capture it.
                final String result = reply;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResponse(result);
                    }
                });
            }
        }).start();
    }

    /**
     * The "authorization_credentials" object every request except registerDevice carries.
     */
    public static JSONObject credentials() {
        // Built fresh on each call, so it always carries the token most recently stored in Prefs.
        Map<String, String> auth = new HashMap<>();
        auth.put("api_key", AppSession.getInstance().getTokenStore().getApiKey());
        auth.put("device_id", Prefs.getString("DEVICE_ID", null));
        auth.put("token", AppSession.getInstance().getTokenStore().getToken());
        return new JSONObject(auth);
    }

    /**
     * Registers this device for the number; a new device id is made and kept when none is stored.
     * On success the issued api key and token fill the token store.
     */
    public static void registerDevice(Context context, String msisdn, final SessionListener listener) {
        Prefs.init(context);
        // The id is generated only when none is stored, so later registrations for the same
        // install reuse it.
        if (Prefs.getString("DEVICE_ID", null) == null) {
            Prefs.putString("DEVICE_ID", UUID.randomUUID().toString());
        }
        // Unlike other requests, this body has no authorization_credentials, because the key and
        // token are what the reply issues.
        Map<String, String> body = new HashMap<>();
        body.put("msisdn", msisdn);
        body.put("device_id", Prefs.getString("DEVICE_ID", null));
        postRequest(context, "registerDevice", new JSONObject(body).toString(), new ResponseCallback() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject reply = new JSONObject(response);
                    if (reply.getBoolean("is_successful")) {
                        // Both values are stored before onSuccess, so the listener can send
                        // requests that use credentials() at once.
                        AppSession.getInstance().getTokenStore().setApiKey(reply.getString("api_key"));
                        AppSession.getInstance().getTokenStore().setToken(reply.getString("token"));
                        listener.onSuccess();
                        return;
                    }
                    // lastError is set on every failure path before onFailure, including a network
                    // failure, which arrives as the built JSON error.
                    lastError = reply.getString("error");
                } catch (JSONException e) {
                    lastError = e.getMessage();
                }
                listener.onFailure();
            }
        });
    }

    /**
     * Only the token is replaced, and the api key is kept. A refusal or parse error leaves the old
     * token in place without telling the caller.
     */
    public static void refreshToken(Context context) {
        Map<String, Object> body = new HashMap<>();
        body.put("authorization_credentials", credentials());
        postRequest(context, "refreshToken", new JSONObject(body).toString(), new ResponseCallback() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject reply = new JSONObject(response);
                    if (reply.getBoolean("is_successful")) {
                        AppSession.getInstance().getTokenStore().setToken(reply.getString("token"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Passes the balance of the account to the callback; a refusal is shown as an alert.
     */
    public static void getAccountBalance(final Context context, String accountNo, final PinCallback callback) {
        // The body is a Map turned into JSON, so values need no manual quoting here, unlike the
        // string-built bodies in the screens.
        Map<String, Object> body = new HashMap<>();
        body.put("authorization_credentials", credentials());
        body.put("msisdn", AppSession.getInstance().getMemberRecord().getMsisdn());
        body.put("corporate_no", UserDetails.currentSession);
        body.put("account_no", accountNo);
        postRequest(context, "getAccountBalance", new JSONObject(body).toString(), new ResponseCallback() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject reply = new JSONObject(response);
                    if (reply.getBoolean("is_successful")) {
                        // PinCallback is reused to deliver the balance string, and it is called
                        // only on success. A refusal shows an alert, and a parse error is only
                        // logged, so in both cases the callback never runs.
                        callback.onPinConfirmed(reply.getString("balance"));
                    } else {
                        AppUtils.showAlertDialog(context, "Alert!", reply.getString("error"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The PIN entered at login, kept in memory for the local PIN checks.
     */
    public static String getPin() {
        // Returns null until setPin has been called in this process.
        return pin;
    }

    public static void setPin(String newPin) {
        pin = newPin;
    }
}
