// Stand-in for FinestWebView (com.thefinestartist.finestwebview), which no Maven registry serves:
// only what the app calls, written from its callers.
package com.thefinestartist.finestwebview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * In-app browser.
 */
public class FinestWebView {

    public static class Builder {

        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Opens FinestWebViewActivity on the url.
         */
        public void show(String url) {
            Intent intent = new Intent(context, FinestWebViewActivity.class)
                    .putExtra(FinestWebViewActivity.EXTRA_URL, url);
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }
    }
}
