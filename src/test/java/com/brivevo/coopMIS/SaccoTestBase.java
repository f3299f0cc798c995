package com.brivevo.coopMIS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.brivevo.coopMIS.Dashboard.DashboardMain;
import com.brivevo.coopMIS.Landingscreens.PinView;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import server.MobileBankingServer;
import unnamed.ApiClient;
import unnamed.AppSession;
import unnamed.AppUtils;
import unnamed.Prefs;
import unnamed.SessionListener;
import unnamed.UserDetails;

/**
 * What the host gives the app on every run: the server stand-in on this machine with the app's
 * server-address setting pointed at it, and a device on mobile data with Wi-Fi off.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SaccoTestBase {

    /**
     * A fresh server for each test, stopped after it.
     */
    protected MobileBankingServer server;
    protected Application app;

    @Before
    public void setUpHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The app keeps its session in static fields; each test starts from a fresh install.
        resetStatic(Prefs.class, "preferences", null);
        // These statics would otherwise carry one test's session into the next.
        resetStatic(ApiClient.class, "pin", null);
        resetStatic(UserDetails.class, "currentSession", "");
        // Every instance field of the AppSession singleton is nulled. Static and final fields are
        // left as they are.
        for (Field store : AppSession.class.getDeclaredFields()) {
            if (!Modifier.isStatic(store.getModifiers()) && !Modifier.isFinal(store.getModifiers())) {
                store.setAccessible(true);
                store.set(AppSession.getInstance(), null);
            }
        }
        // Started first, so its address is known when it is written to the server-address setting.
        server = MobileBankingServer.start();
        // Prefs is initialised again after its static was cleared above, and before anything is
        // written to it.
        Prefs.init(app);
        Prefs.putString("server_url", server.url());
        putOnMobileData(app);
    }

    @After
    public void stopServer() {
        // Null when setup failed before the server started.
        if (server != null) server.stop();
    }

    /**
     * Leaves the device as GetStarted, the sacco pick and SMSVerify leave it for a member, then logs
     * in with the PIN on PinView, as a returning member does. Returns the screen PinView opened.
     */
    protected Activity signIn(String msisdn, String corporateNo, String companyId, String pin) {
        // A one-element array lets the callbacks hand their result out. Null means no reply yet.
        final String[] reply = new String[1];
        ApiClient.registerDevice(app, msisdn, new SessionListener() {
            @Override
            public void onSuccess() {
                reply[0] = "registered";
            }

            @Override
            public void onFailure() {
                // On failure the last API error is stored, so the assert below shows it.
                reply[0] = ApiClient.lastError;
            }
        });
        waitFor(() -> reply[0] != null);
        assertEquals("registered", reply[0]);
        // Cleared so that the next wait is for the member-details reply, not this one.
        reply[0] = null;
        // The settings GetStarted and SMSVerify would leave. The default account and the sacco
        // name both come from the corporate number, e.g. "Sacco 101001".
        String[][] settings = {{"SMSVerificationCorporateNumber", corporateNo}, {"default_account", corporateNo},
                {"companyId", companyId}, {"MSDN", msisdn}, {"SMSVerify", "true"}, {"firsTime", "NotFirstTime"},
                {"sacco_name", "Sacco " + corporateNo}, {"default_account_name", "Sacco " + corporateNo}};
        for (String[] setting : settings) AppUtils.SettingsStore.putSetting(app, setting[0], setting[1]);
        UserDetails.setCurrentSession(corporateNo);
        // Uses the credentials the registration just stored. The reply is saved as MemberDetails
        // as it is, whether or not it succeeded.
        ApiClient.postRequestWithToken(app, ApiClient.getMemberDetailsPath, "{\"authorization_credentials\":{"
                + "\"api_key\":\"" + AppSession.getInstance().getTokenStore().getApiKey() + "\","
                + "\"device_id\":\"" + Prefs.getString("DEVICE_ID", null) + "\","
                + "\"token\":\"" + AppSession.getInstance().getTokenStore().getToken() + "\"},"
                + "\"msisdn\":\"" + msisdn + "\",\"corporate_no\":\"" + corporateNo + "\","
                + "\"company_id\":\"" + companyId + "\"}", new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(String response) {
                reply[0] = response;
            }
        });
        waitFor(() -> reply[0] != null);
        AppUtils.SettingsStore.putSetting(app, "MemberDetails", reply[0]);

        PinView login = start(PinView.class);
        ((EditText) login.findViewById(R.id.pin)).setText(pin);
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        return next(login, DashboardMain.class);
    }

    /**
     * Wi-Fi present but disconnected. Mobile data connected and set as the active network.
     */
    public static void putOnMobileData(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        shadowOf(cm).setActiveNetworkInfo(mobile);
    }

    /**
     * Takes the device off every network: Wi-Fi and mobile data both disconnected, or, with
     * {@code noMobileRadio}, a Wi-Fi-only device that has no mobile network info at all.
     */
    public static void putOffline(Context context, boolean noMobileRadio) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network also forgets every network's info, so it goes first.
        shadowOf(cm).setActiveNetworkInfo(null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        // Null mobile info stands for a device with no mobile radio.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, noMobileRadio ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
    }

    /**
     * Only for static fields, since the field is set with a null target.
     */
    private static void resetStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    protected static <T extends Activity> T start(Class<T> screen) {
        // setup() takes the screen through create, start, resume and visible.
        return Robolectric.buildActivity(screen).setup().get();
    }

    protected static <T extends Activity> T start(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Starts the activity that {@code from} started last, as the system would. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T next(Activity from, Class<T> expected) {
        // The intent is taken, not peeked, so it can be followed only once. Screens that start
        // from the application context are checked next.
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        // Fails when nothing was started, or when something other than the expected screen was.
        if (intent == null || !expected.getName().equals(intent.getComponent().getClassName())) {
            fail("expected " + expected.getSimpleName() + " to start, got " + intent);
        }
        return start(expected, intent);
    }

    /** Runs the main looper until the condition holds (server replies come from another thread). */
    protected static void waitFor(BooleanSupplier condition) {
        // Fails after 10 seconds of wall time instead of hanging. The 20 ms sleeps give the server
        // thread time to reply.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Posted callbacks run before each check, so replies handed to the main thread are
            // seen.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("condition not reached in time");
    }

    /** Runs the main looper a while longer, for replies that may still come. */
    protected static void settle() {
        // Always lasts 300 ms and never fails, because the time always passes.
        long end = System.currentTimeMillis() + 300;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** Types into the text field with this id, as a person would. */
    protected static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    /** What the text view with this id shows. */
    protected static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The texts of the dialog shown last, laid out as on a phone; none when no dialog is showing. */
    protected static List<String> dialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed latest dialog counts as no dialog.
        if (dialog == null || !dialog.isShowing()) return new ArrayList<>();
        return dialogTexts(dialog);
    }

    /** The texts of this dialog, its window laid out on a phone-wide screen so its lists have rows. */
    protected static List<String> dialogTexts(Dialog dialog) {
        View decor = dialog.getWindow().getDecorView();
        // The width is exact and the height is capped, so any list in the dialog lays out rows.
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        decor.layout(0, 0, decor.getMeasuredWidth(), decor.getMeasuredHeight());
        return visibleTexts(decor);
    }

    /** Answers the PIN prompt AppUtils.confirmPin shows; the dialog hands the tap on through the main looper. */
    protected static void enterPin(String pin) {
        waitFor(() -> dialogTexts().contains("Please enter your pin to proceed"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_otp_code)).setText(pin);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog passes the tap on through the main looper, so the looper is run here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts a person sees on the screen, in layout order. */
    public static List<String> visibleTexts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // Invisible and gone views are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Text is trimmed, and blank text is not collected.
            if (text != null && text.toString().trim().length() > 0) texts.add(text.toString().trim());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Depth-first, so texts come in child order.
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts);
        }
    }

    /** Gives the phone these contacts (id, name, number, type), as the contact picker reads them. */
    protected static void phoneContacts(Object[]... rows) {
        // The rows are static and shared by every provider instance, so they are set before the
        // provider is registered.
        PhoneContacts.rows = rows;
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
    }

    public static class PhoneContacts extends ContentProvider {
        static Object[][] rows;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER, Phone.TYPE});
            // Every query returns all rows, whatever the URI or selection. Each row must have four
            // values, in the column order above.
            for (Object[] row : rows) cursor.addRow(row);
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
