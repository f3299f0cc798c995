package com.brivevo.coopMIS.Dashboard.drawerMenu.Transact;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivevo.coopMIS.Dashboard.drawerMenu.TransactClass;
import com.brivevo.coopMIS.R;
import com.brivevo.coopMIS.SaccoTestBase;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.robolectric.shadows.ShadowDialog;

import unnamed.Prefs;

/**
 * What a member does on the transaction screens (transfers, payments, loans, wallet): open them from
 * the dashboard, look at them (laid out, so lists have rows), tap, pick, type, confirm.
 */
abstract class TransactTestBase extends SaccoTestBase {

    /**
     * The member's phone number in international form. The test server also keys SMS and wallets
     * by it.
     */
    static final String JANE = "+254712345678";

    private HttpServer errorPage;

    /** Points the app at a host that answers every request with an error page, not JSON; or back at the server. */
    void answerWithErrorPage(boolean on) throws IOException {
        // Created on first use and bound to a free loopback port, since port 0 lets the system
        // choose.
        if (errorPage == null) {
            errorPage = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            errorPage.createContext("/", exchange -> {
                byte[] page = "<html><body>Service Unavailable</body></html>".getBytes(StandardCharsets.UTF_8);
                // Status 200 with an HTML body. The request succeeds over HTTP, and only the body
                // cannot be read as JSON.
                exchange.sendResponseHeaders(200, page.length);
                exchange.getResponseBody().write(page);
                exchange.close();
            });
            errorPage.start();
        }
        // Off points back at the normal test server.
        Prefs.putString("server_url", on ? "http://127.0.0.1:" + errorPage.getAddress().getPort() + "/" : server.url());
    }

    @After
    public void stopErrorPage() {
        // JUnit makes a new test instance each time, so a test that uses the page starts its own
        // server.
        if (errorPage != null) errorPage.stop(0);
    }

    /** Signs the member in to sacco 101001 and opens the transaction cards from the dashboard's shortcut bar. */
    TransactClass openTransact(String msisdn, String pin) {
        Activity dashboard = signIn(msisdn, "101001", "11", pin);
        click(dashboard, R.id.toolbar_transact);
        TransactClass transact = next(dashboard, TransactClass.class);
        // The cards are read only once the progress bar is gone, that is, once the sacco's
        // features are in.
        waitFor(() -> transact.findViewById(R.id.progressbar1).getVisibility() == View.GONE);
        return transact;
    }

    /** From the transaction cards to the Transfer hub, then its card with this id. */
    <T extends Activity> T openTransfer(String msisdn, String pin, int card, Class<T> screen) {
        TransactClass transact = openTransact(msisdn, pin);
        click(transact, R.id.card_transfer);
        Transfer transfer = next(transact, Transfer.class);
        // The hub shows toAccount only after it has loaded.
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
        // Waits until the row's text shows, so the server's list is in before the rows are
        // searched.
        waitForDialog(row);
        Dialog dialog = dialog();
        RecyclerView list = dialog.findViewById(R.id.recyclerView);
        // Only rows the list has laid out are children, so a row scrolled out of view is never
        // found.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView item = list.getChildAt(i).findViewById(R.id.account_no);
            if (row.equals(item.getText().toString())) {
                item.performClick();
                // The dialog is closed here instead of relying on the row click to close it.
                dialog.dismiss();
                return;
            }
        }
        fail("no row " + row);
    }

    static View laidOut(View root) {
        // Width exactly 1080, height up to 1920. The height is kept at least 1 pixel.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        root.layout(0, 0, 1080, Math.max(root.getMeasuredHeight(), 1));
        // Runs what layout posted to the main thread before anything is read.
        shadowOf(Looper.getMainLooper()).idle();
        return root;
    }

    static View screen(Activity activity) {
        return laidOut(activity.getWindow().getDecorView());
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    static List<String> texts(Activity activity) {
        return visibleTexts(screen(activity));
    }

    /** Taps what shows this text, or else text containing it (the text itself, or the card or row holding it). */
    static void tap(View root, String text) {
        // An exact match anywhere wins over a match on part of a text.
        View view = find(laidOut(root), text, true);
        if (view == null) view = find(root, text, false);
        if (view == null) fail("nothing shows \"" + text + "\" in " + visibleTexts(root));
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void tap(Activity activity, String text) {
        tap(activity.getWindow().getDecorView(), text);
    }

    static void tapInDialog(String text) {
        tap(dialog().getWindow().getDecorView(), text);
    }

    private static View find(View view, String text, boolean exact) {
        // Hidden or gone subtrees are skipped, so text that is not shown can never be tapped.
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView) {
            String shown = ((TextView) view).getText().toString().trim();
            // The first match in depth-first child order is returned.
            if (exact ? shown.equals(text) : shown.contains(text)) return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text, exact);
                if (found != null) return found;
            }
        }
        return null;
    }
}
