package com.brivevo.coopMIS.Dashboard.drawerMenu.Transact;

import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.brivevo.coopMIS.Dashboard.drawerMenu.TransactClass;
import com.brivevo.coopMIS.R;
import com.brivevo.coopMIS.SaccoTestBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.shadows.ShadowDialog;

/** What a member does on the transaction screens: open them from the dashboard, pick, type, confirm. */
abstract class TransactTestBase extends SaccoTestBase {

    static final String JANE = "+254712345678";

    /** Signs the member in to sacco 101001 and opens the transaction cards from the dashboard's shortcut bar. */
    TransactClass openTransact(String msisdn, String pin) {
        Activity dashboard = signIn(msisdn, "101001", "11", pin);
        click(dashboard, R.id.toolbar_transact);
        TransactClass transact = next(dashboard, TransactClass.class);
        waitFor(() -> transact.findViewById(R.id.progressbar1).getVisibility() == View.GONE);
        return transact;
    }

    /** From the transaction cards to the Transfer hub, then its card with this id. */
    <T extends Activity> T openTransfer(String msisdn, String pin, int card, Class<T> screen) {
        TransactClass transact = openTransact(msisdn, pin);
        click(transact, R.id.card_transfer);
        Transfer transfer = next(transact, Transfer.class);
        waitFor(() -> transfer.findViewById(R.id.toAccount).getVisibility() == View.VISIBLE);
        click(transfer, card);
        return next(transfer, screen);
    }

    static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
    }

    static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static void waitForScreen(Activity screen, String... texts) {
        waitFor(() -> visibleTexts(screen.getWindow().getDecorView()).containsAll(Arrays.asList(texts)));
    }

    /** The texts of the dialog shown last, laid out as on a phone; none when it is closed. */
    static List<String> dialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) return new ArrayList<>();
        View decor = dialog.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        decor.layout(0, 0, decor.getMeasuredWidth(), decor.getMeasuredHeight());
        return visibleTexts(decor);
    }

    static void waitForDialog(String... texts) {
        waitFor(() -> dialogTexts().containsAll(Arrays.asList(texts)));
    }

    /** Once the server's list is in the picker dialog, ticks the row showing this text and closes the dialog. */
    static void pick(String row) {
        waitForDialog(row);
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView list = dialog.findViewById(R.id.recyclerView);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView item = list.getChildAt(i).findViewById(R.id.account_no);
            if (row.equals(item.getText().toString())) {
                item.performClick();
                dialog.dismiss();
                return;
            }
        }
        fail("no row " + row);
    }

    /** Answers the PIN prompt AppUtils.confirmPin shows. */
    static void enterPin(String pin) {
        waitFor(() -> dialogTexts().contains("Please enter your pin to proceed"));
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_otp_code)).setText(pin);
        Button confirm = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        confirm.performClick();
    }
}
