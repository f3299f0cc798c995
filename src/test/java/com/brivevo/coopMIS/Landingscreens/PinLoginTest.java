/*
 * Tests of the PIN screens on a device that signIn has already set up: logging in again after a
 * restart, switching sacco, PinView with stored member details that report failure, and a PIN
 * reset that texts a temporary PIN and goes on to ChangePin. signIn registers the device, writes
 * the settings SMSVerify would leave, stores the member details and logs in once with the PIN, so
 * each later screen starts as a returning member's device.
 */
package com.brivevo.coopMIS.Landingscreens;

import static com.brivevo.coopMIS.Landingscreens.GetStartedTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.brivevo.coopMIS.Dashboard.DashboardMain;
import com.brivevo.coopMIS.Dashboard.drawerMenu.Transact.ChangePin;
import com.brivevo.coopMIS.R;
import com.brivevo.coopMIS.SaccoTestBase;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import unnamed.AppUtils;

public class PinLoginTest extends SaccoTestBase {

    /**
     * The full international form of the number the GetStarted tests type, 712345678 after the
     * +254 dial code.
     */
    private static final String JANE = "+254712345678";

    @Test
    public void returningMemberLogsInWithPin() {
        assertNotNull(signIn(JANE, "101001", "11", "1234"));
        // The app starts again on this device: the intro hands straight on to PinView.
        PinView login = next(next(start(Splash.class), IntroActivity.class), PinView.class);
        login.findViewById(R.id.forgot_password).performClick();
        // On this device the forgot-PIN link only shows a toast and opens no reset screen.
        assertEquals("inactive", ShadowToast.getTextOfLatestToast());

        EditText pin = login.findViewById(R.id.pin);
        pin.setText("9999");
        // A wrong PIN shows the error dialog and starts no screen.
        waitFor(() -> dialogTexts().containsAll(Arrays.asList("Error", "Incorrect PIN")));
        pin.setText("1234");
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        next(login, DashboardMain.class);
    }

    @Test
    public void switchListsTheMembersSaccos() {
        signIn(JANE, "101001", "11", "1234");
        // The accountSwitch extra set to "switch" makes PinView open the sacco list instead of
        // waiting for a PIN.
        PinView login = start(PinView.class, new Intent(app, PinView.class).putExtra("accountSwitch", "switch"));
        waitFor(() -> dialogTexts().containsAll(Arrays.asList("Select Sacco", "Ukulima Sacco", "Mwalimu Sacco")));
        tapRow("Mwalimu Sacco");
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // The title updates only once the main looper has run the work the neutral button queues.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Mwalimu Sacco", ((TextView) login.findViewById(R.id.title)).getText().toString());

        ((EditText) login.findViewById(R.id.pin)).setText("1234");
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        next(login, DashboardMain.class);
    }

    @Test
    public void unreadableMemberDetailsStillLetPinViewSaySo() {
        // No signIn here: the only stored member details are a failed reply, so PinView has no
        // member to log in.
        AppUtils.SettingsStore.putSetting(app, "MemberDetails", "{\"is_successful\":false,\"error\":\"Customer not Registered\"}");
        PinView login = start(PinView.class);
        login.findViewById(R.id.bnt_login).performClick();
        // Both messages are checked without waitFor, so PinView shows them as soon as it is tapped
        // or typed in.
        assertTrue(dialogTexts().contains("Connection Lost"));
        ((EditText) login.findViewById(R.id.pin)).setText("1234");
        assertTrue(dialogTexts().contains("We are experiencing some network delays kindly try after 2 min"));
    }

    @Test
    public void pinResetTextsATemporaryPinThatLeadsToChangePin() {
        signIn(JANE, "101001", "11", "1234");
        // Built through a controller so the test can pause and resume PinReset as the system
        // would.
        ActivityController<PinReset> host = Robolectric.buildActivity(PinReset.class).setup();
        PinReset reset = host.get();
        // Writing to the sacco opens a chooser over the screen; the reset goes on when the member comes back.
        reset.findViewById(R.id.email).performClick();
        // getNextStartedActivity removes the chooser intent, so the check after resume sees only
        // what was started later.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(reset).getNextStartedActivity().getAction());
        host.pause().resume();
        assertNull(shadowOf(app).peekNextStartedActivity());
        assertTrue(reset.findViewById(R.id.linearLayout).isShown());
        EditText lastFour = reset.findViewById(R.id.last_four);
        lastFour.setText("1111");
        List<String> shown = visibleTexts(reset.getWindow().getDecorView());
        // One wrong entry leaves two attempts; the last digits "1111" do not match the member's
        // number.
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList(reset.getString(R.string.invalid_number_), "Attempts left: 2")));

        // "5678" is the last four digits of the member's number.
        lastFour.setText("5678");
        waitFor(() -> dialogTexts().contains("Please wait for an SMS"));
        List<String> sms = server.smsTo(JANE);
        // The temporary PIN is taken from the latest SMS and must equal the PIN the server now
        // holds.
        String temporary = sms.get(sms.size() - 1).replaceAll(".*temporary PIN is (\\d{4}).*", "$1");
        assertEquals(temporary, server.pin(JANE));

        // PinReset is paused as it would be when PinResetView opens over it.
        host.pause();
        PinResetView view = next(reset, PinResetView.class);
        EditText pin = view.findViewById(R.id.pin);
        // Changing only the first digit always gives a wrong PIN of the same length: "9123"
        // becomes "1123", "4123" becomes "9123".
        pin.setText((temporary.startsWith("9") ? "1" : "9") + temporary.substring(1));
        waitFor(() -> dialogTexts().containsAll(Arrays.asList("Error", "Incorrect PIN")));
        pin.setText(temporary);
        waitFor(() -> shadowOf(view).peekNextStartedActivity() != null);

        ChangePin change = next(view, ChangePin.class);
        ((EditText) change.findViewById(R.id.new_pin)).setText("5555");
        ((EditText) change.findViewById(R.id.confirm_pin)).setText("5556");
        change.findViewById(R.id.button_send).performClick();
        // Mismatched new and confirmed PINs stop the change before any server call.
        assertTrue(dialogTexts().contains("The PINs do not match"));
        ((EditText) change.findViewById(R.id.confirm_pin)).setText("5555");
        change.findViewById(R.id.button_send).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) confirm.findViewById(R.id.et_otp_code)).setText(temporary);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "PIN changed successfully".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("5555", server.pin(JANE));
    }
}
