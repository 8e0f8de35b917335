/*
 * Builds a multipart/form-data POST for Volley once, in the constructor, and serves every later
 * call from the resulting entity. getBodyContentType and getBody both read that same entity, which
 * keeps the boundary in the header equal to the one in the body. The response body is decoded to a
 * string and handed to the listener when Volley delivers it.
 */
package com.lannorix.alib.network;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Map;

/**
 * Volley POST sent as multipart/form-data: each param as a text part, each file as a file part
 * named by its key.
 */
public class JMultipartRequest extends Request<String> {

    private static final String TAG = JMultipartRequest.class.getSimpleName();

    private final Response.Listener<String> listener;
    private final HttpEntity entity;

    public JMultipartRequest(String url, Map<String, String> params, Map<String, File> files,
                             Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Method.POST, url, errorListener);
        this.listener = listener;

        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        // Browser-compatible mode keeps each part's headers to Content-Disposition and
        // Content-Type.
        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        builder.setCharset(Charset.forName("UTF-8"));
        ContentType textType = ContentType.create("text/plain", Charset.forName("UTF-8"));
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                builder.addTextBody(entry.getKey(), entry.getValue(), textType);
            }
        }
        if (files != null) {
            for (Map.Entry<String, File> entry : files.entrySet()) {
                // Files are attached with the generic octet-stream type and their own file name as
                // the part's filename, whatever their content.
                builder.addBinaryBody(entry.getKey(), entry.getValue(),
                        ContentType.APPLICATION_OCTET_STREAM, entry.getValue().getName());
            }
        }
        entity = builder.build();
    }

    @Override
    public String getBodyContentType() {
        return entity.getContentType().getValue();
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        // The whole entity, file contents included, is written into memory on each call; on
        // IOException it logs and returns the bytes written up to that point.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            entity.writeTo(bos);
        } catch (IOException e) {
            Log.e(TAG, "IOException writing to ByteArrayOutputStream");
        }
        return bos.toByteArray();
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String parsed;
        try {
            // The body is read as UTF-8 whatever charset the response headers name; the platform
            // default is used only if UTF-8 is unsupported.
            parsed = new String(response.data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            parsed = new String(response.data);
        }
        return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(String response) {
        listener.onResponse(response);
    }
}
