/*
 * Tests the verification screens reached through toSmsVerify: typing the texted code into
 * SMSVerify's four boxes, the SMS Retriever broadcast filling the code in, and the CloudVerify
 * path that checks a six-digit Firebase code. The helpers read the SMS the server was asked to
 * send and derive from it the right code and a code that is always wrong, so no test hard-codes a
 * code.
 */
package com.brivevo.coopMIS.Landingscreens;

import static com.brivevo.coopMIS.Landingscreens.GetStartedTest.toSmsVerify;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.brivevo.coopMIS.Dashboard.DashboardMain;
import com.brivevo.coopMIS.R;
import com.brivevo.coopMIS.SaccoTestBase;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.firebase.auth.PhoneAuthProvider;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import unnamed.AppUtils;

public class SmsVerifyTest extends SaccoTestBase {

    private static final String JANE = "+254712345678";

    /** The verification SMS the server was asked to send. */
    private String sms() {
        // Polls until the server has recorded an SMS, and always reads the first one sent.
        waitFor(() -> !server.smsTo(JANE).isEmpty());
        String sms = server.smsTo(JANE).get(0);
        // The SMS must hold a four-digit code after a colon, then a space and an 11-character
        // suffix.
        assertTrue(sms, sms.matches("<#> Hi Jane, your verification code is :\\d{4} \\S{11}"));
        return sms;
    }

    private static String codeIn(String sms) {
        // For "... is :4821 xxxxxxxxxxx" this keeps "4821".
        return sms.replaceAll(".*:(\\d{4}) .*", "$1");
    }

    private static String otherThan(String code) {
        // Only the first digit changes, so the result always differs: "4821" becomes "9821",
        // "9821" becomes "1821".
        return (code.startsWith("9") ? "1" : "9") + code.substring(1);
    }

    /**
     * Puts the i-th character into the i-th box; the code must be at least as long as the list of
     * boxes.
     */
    private static void type(Activity screen, String code, int... boxes) {
        for (int i = 0; i < boxes.length; i++) {
            ((EditText) screen.findViewById(boxes[i])).setText(code.substring(i, i + 1));
        }
    }

    private static boolean shows(Activity screen, String text) {
        return visibleTexts(screen.getWindow().getDecorView()).contains(text);
    }

    @Test
    public void theSmsCodeVerifiesThePhoneAndPinViewLogsIn() {
        SMSVerify verify = toSmsVerify("712345678", "Ukulima Sacco");
        String code = codeIn(sms());
        int[] boxes = {R.id.et_otp_1, R.id.et_otp_2, R.id.et_otp_3, R.id.et_otp_4};
        type(verify, otherThan(code), boxes);
        waitFor(() -> shows(verify, "verification code is not valid"));
        // A wrong code shows the error and starts no screen.
        assertNull(shadowOf(verify).peekNextStartedActivity());

        type(verify, code, boxes);
        // The right code sets the SMSVerify setting to "true" before PinView starts.
        assertEquals("true", AppUtils.SettingsStore.getSetting(verify, "SMSVerify"));
        PinView login = next(verify, PinView.class);
        ((EditText) login.findViewById(R.id.pin)).setText("1234");
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        next(login, DashboardMain.class);
    }

    @Test
    public void theSmsRetrieverFillsTheCodeIn() {
        SMSVerify verify = toSmsVerify("712345678", "Ukulima Sacco");
        String sms = sms();
        // The broadcast carries what the SMS Retriever delivers; the screen copies the code into
        // edVerifySMS and moves on by itself.
        verify.sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS))
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, sms));
        waitFor(() -> shadowOf(verify).peekNextStartedActivity() != null);
        assertEquals(codeIn(sms), ((EditText) verify.findViewById(R.id.edVerifySMS)).getText().toString());
        next(verify, PinView.class);
    }

    @Test
    public void cloudVerifyAcceptsOnlyTheCodeFirebaseSent() {
        SMSVerify verify = toSmsVerify("712345678", "Ukulima Sacco");
        View other = verify.findViewById(R.id.bNavigate);
        // The button to the other route stays hidden until ten seconds of looper time have passed.
        assertFalse(other.isShown());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(other.isShown());
        other.performClick();
        // Only created, not started, so the code can be entered before the screen has resumed.
        ActivityController<CloudVerify> host = Robolectric.buildActivity(CloudVerify.class, shadowOf(verify).getNextStartedActivity()).create();
        CloudVerify cloud = host.get();

        // The code recorded for this number is the one CloudVerify must accept.
        String code = PhoneAuthProvider.lastCodeFor(JANE);
        int[] boxes = {R.id.et_otp_1, R.id.et_otp_2, R.id.et_otp_3, R.id.et_otp_4, R.id.et_otp_5, R.id.et_otp_6};
        // Tapped before Firebase has reported the code sent: nothing to check it against yet.
        type(cloud, code, boxes);
        cloud.findViewById(R.id.btn_verifyCloud).performClick();
        host.start().resume().visible();
        // The early tap started nothing, even after the screen resumed.
        assertNull(shadowOf(cloud).peekNextStartedActivity());
        type(cloud, otherThan(code), boxes);
        cloud.findViewById(R.id.btn_verifyCloud).performClick();
        waitFor(() -> shows(cloud, "Invalid code"));
        // A wrong code shows "Invalid code" on the screen and a toast.
        assertEquals("Failed to verify", ShadowToast.getTextOfLatestToast());

        type(cloud, code, boxes);
        cloud.findViewById(R.id.btn_verifyCloud).performClick();
        waitFor(() -> shadowOf(cloud).peekNextStartedActivity() != null);
        // next fails unless CloudVerify went on to PinView.
        next(cloud, PinView.class);
    }
}
