/*
 * Wraps a Volley request. The constructor stores the target, identifier and form parameters and
 * builds both listeners, addFile optionally attaches files, and execute picks a plain string
 * request or a multipart one and hands it to the application's queue under the identifier. When a
 * request finishes, either listener closes the optional progress dialog and then calls
 * processResponse or processErrorResponse. Both are empty here, so a subclass overrides them to
 * act on the result.
 */
package com.lannorix.alib.network;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.lannorix.alib.activity.JBaseApplication;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class JHttpBaseRequest {

    private static final String TAG = JHttpBaseRequest.class.getSimpleName();

    public static final int R_GET = Request.Method.GET;
    public static final int R_POST = Request.Method.POST;

    private String url;
    private String identifier;
    private int method;
    private Map<String, String> params = new HashMap<String, String>();
    private Map<String, File> files = new HashMap<String, File>();
    private Response.Listener<String> responseListener;
    private Response.ErrorListener errorListener;
    private ProgressDialog pd;
    private String pdString;
    private Context ct;

    /**
     * params must be non-null, since it is logged at once; it replaces the empty map set up in the
     * field. pdString must also be non-null, because execute reads its length.
     */
    public JHttpBaseRequest(Context ct, String identifier, String url, int method, Map<String, String> params, String pdString) {
        this.ct = ct;
        this.identifier = identifier;
        this.url = url;
        this.method = method;
        this.params = params;
        this.pdString = pdString;

        Log.d(TAG, identifier + "----->" + params.toString());

        setResponseListeners();
    }

    private void setResponseListeners() {
        responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, identifier + "--->" + response);
                if (pd != null && pd.isShowing()) {
                    pd.cancel();
                }
                processResponse(response);
            }
        };
        errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, identifier + "--->" + error.getMessage());
                if (pd != null && pd.isShowing()) {
                    pd.cancel();
                }
                // Only the error message is logged; the handler always receives an empty string,
                // so it cannot tell errors apart.
                processErrorResponse("");
            }
        };
    }

    public void addFile(String name, File f) {
        files.put(name, f);
    }

    public void execute(JBaseApplication instance) {

        // An empty pdString shows no dialog; the dialog is cancelable, and dismissing it does not
        // cancel the request.
        if (pdString.length() > 0) {
            pd = new ProgressDialog(ct);
            pd.setMessage(pdString);
            pd.setCancelable(true);
            pd.show();
        }
        // Any file added through addFile switches to the multipart branch, so addFile has to be
        // called before execute.
        if (files.size() <= 0) {
            StringRequest request = new StringRequest(method, url, responseListener, errorListener) {

                @Override
                protected Map<String, String> getParams() {
                    return params;
                }
            };
            // 20000 ms timeout, one retry, backoff multiplier 1.0, so the retry also waits 20000
            // ms, about 40 s in all.
            request.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1.0f));

            instance.addToRequestQueue(request, identifier);

        } else {
            // Files attached: send as multipart
            JMultipartRequest request = new JMultipartRequest(url, params, files, responseListener, errorListener);

            instance.addToRequestQueue(request, identifier);
        }
    }

    public void processResponse(String response) {

    }

    public void processErrorResponse(String errorResponse) {

    }

}
