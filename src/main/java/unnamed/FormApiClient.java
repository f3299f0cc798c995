package unnamed;

import android.content.Context;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Posts form fields to the server's "submitForm" path as one JSON object with the usual
 * authorization_credentials; the reply reaches the callback on the main thread.
 */
public class FormApiClient {

    public interface FormResponseCallback {
        void onResponse(String response);
    }

    public static void submitForm(Context context, Map<String, String> fields, final FormResponseCallback callback) {
        // Copying into an Object map lets the credentials object be added. A form field named
        // "authorization_credentials" would be replaced by it.
        Map<String, Object> body = new HashMap<String, Object>(fields);
        body.put("authorization_credentials", ApiClient.credentials());
        ApiClient.postRequest(context, "submitForm", new JSONObject(body).toString(), new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(String response) {
                // The reply is passed on unchanged, including the failure JSON ApiClient builds on
                // I/O errors.
                callback.onResponse(response);
            }
        });
    }
}
