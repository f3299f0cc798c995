package com.brivevo.coopMIS.Dashboard.drawerMenu.Transact;

import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.brivevo.coopMIS.Dashboard.drawerMenu.TransactClass;
import com.brivevo.coopMIS.R;
import com.brivevo.coopMIS.SaccoTestBase;

import java.util.Arrays;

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

    static void waitForScreen(Activity screen, String... texts) {
        waitFor(() -> visibleTexts(screen.getWindow().getDecorView()).containsAll(Arrays.asList(texts)));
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
}
