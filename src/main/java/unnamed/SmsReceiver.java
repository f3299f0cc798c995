/*
 * Takes SMS Retriever broadcasts and pulls a four-digit code from the message. It drops wrong
 * actions, missing extras and non-success statuses early. A found code is rebroadcast locally, so
 * only receivers inside this app get it.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Receives the verification SMS from the SMS Retriever and hands its 4-digit code to SMSVerify
 * through the local broadcast "broadcastmsaccoApp" (extra "otp").
 */
public class SmsReceiver extends BroadcastReceiver {

    /**
     * The text must match exactly, space and colon included. "Your code is :4821" yields "4821",
     * "code is: 4821" yields nothing, and "code is :48215" yields "4821".
     */
    private static final Pattern CODE = Pattern.compile("code is :(\\d{4})");

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null || !SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
            return;
        }
        Status status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);
        // A timeout or other non-success status returns without broadcasting anything.
        if (status == null || status.getStatusCode() != CommonStatusCodes.SUCCESS) {
            return;
        }
        // Prefixing "" turns a missing message into the text "null", which fails to match instead
        // of throwing.
        Matcher code = CODE.matcher("" + extras.getString(SmsRetriever.EXTRA_SMS_MESSAGE));
        // find looks anywhere in the message, and only the first match is sent.
        if (code.find()) {
            LocalBroadcastManager.getInstance(context)
                    .sendBroadcast(new Intent("broadcastmsaccoApp").putExtra("otp", code.group(1)));
        }
    }
}
