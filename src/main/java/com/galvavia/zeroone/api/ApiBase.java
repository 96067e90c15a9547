/*
 * Sends JSON calls and image uploads through one shared Volley queue and hands results to a
 * three-step Callback. The request overloads prefix the path with the configured API URL and queue
 * an ApiRequest, which sends the stored access token as a Bearer header, parses the reply into a
 * JSON value and passes it to onParse. uploadImage queues an ImageRequest that sends a file's
 * bytes to the URL as given. Each request copies the token when built, so setAccessToken must come
 * before queueing; reset clears the token and cancels everything on the queue.
 */
package com.galvavia.zeroone.api;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.android.volley.toolbox.Volley;
import com.galvavia.zeroone.App;
import com.galvavia.zeroone.Config;
import com.galvavia.zeroone.utils.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.javatuples.Pair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ApiBase  {
    public static final String TAG = ApiBase.class.getSimpleName();

    /**
     * Each pair holds the verb's name, used only in the request log, and the Volley method
     * constant passed to the request.
     */
    public static final Pair<String, Integer> GET = Pair.with("GET", Request.Method.GET);
    public static final Pair<String, Integer> POST = Pair.with("POST", Request.Method.POST);
    public static final Pair<String, Integer> PUT = Pair.with("PUT", Request.Method.PUT);
    public static final Pair<String, Integer> DELETE = Pair.with("DELETE", Request.Method.DELETE);
    public static final Pair<String, Integer> HEAD = Pair.with("HEAD", Request.Method.HEAD);
    public static final Pair<String, Integer> OPTIONS = Pair.with("OPTIONS", Request.Method.OPTIONS);
    public static final Pair<String, Integer> TRACE = Pair.with("TRACE", Request.Method.TRACE);
    public static final Pair<String, Integer> PATCH = Pair.with("PATCH", Request.Method.PATCH);

    /**
     * onParse runs on a Volley worker thread inside parseNetworkResponse, then onSuccess or
     * onFailure runs through Volley's delivery, which for the default queue is the main thread; an
     * exception thrown from onParse ends in onFailure.
     */
    public interface Callback<T, U> {
        T onParse(U data) throws JSONException;
        void onSuccess(T data);
        void onFailure(Exception e);
    }

    private class ApiRequest<T, U> extends JsonRequest<T> {
        private Callback<T, U> mCallback;
        private Map<String, String> mHeaders;
        private String mRequestLog;


        public ApiRequest(Pair<String, Integer> method, String url, String body, Callback<T, U> callback) {
            // The Volley listeners are null because deliverResponse and deliverError are
            // overridden to route straight to the callback.
            super(method.getValue1(), url, body, null, null);
            mHeaders = new HashMap<String, String>();
            // The token is read at construction, so a token set after this request is queued does
            // not reach it.
            mHeaders.put("Authorization", "Bearer " + mAccessToken);
            mCallback = callback;
            // only header names are logged so the access token stays out of the log
            mRequestLog = "Request -> " + '\n' +
                    "header: " + mHeaders.keySet() + ", " + '\n' +
                    "method: " + method.getValue0() + ", " + '\n' +
                    "url: " + url + ", " + '\n' +
                    "body: " + body;

            // settings for retry policy for every request with overrided volley default retry policy
            setRetryPolicy(new DefaultRetryPolicy(30 * 1000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        }

        @Override
        public Map<String, String> getHeaders() {
            return mHeaders;
        }

        @Override
        protected void deliverResponse(T response) {
            mCallback.onSuccess(response);
        }

        @Override
        public void deliverError(VolleyError error) {
            mCallback.onFailure(error);
        }

        @Override
        protected Response<T> parseNetworkResponse(NetworkResponse response) {
            // The request is logged only here, when a reply is being parsed, so calls that fail
            // before any response never appear in the log.
            Log.v(TAG, mRequestLog);
            try {
                // The charset comes from the response headers; JSONTokener then yields a
                // JSONObject, JSONArray, string, number, Boolean or JSONObject.NULL, for example a
                // JSONArray for the body [1,2].
                String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                Object jsonData = new JSONTokener(jsonString).nextValue();
                // The cast to U is unchecked, so a reply of the wrong JSON type fails inside the
                // callback's onParse, within this try, and arrives as a ParseError through
                // onFailure.
                Response p = Response.success(mCallback.onParse((U) jsonData), HttpHeaderParser.parseCacheHeaders(response));
                Log.v(TAG, "Response successful -> " + jsonString);
                return p;
            } catch (Exception e) {
                Log.v(TAG, "Response error -> " + e.toString());
                return Response.error(new ParseError(e));
            }
        }
    }

    public class ImageRequest<T, U> extends Request<T> {
        private static final String PROTOCOL_CONTENT_TYPE = "image/jpeg";
        private Callback<T, U> mCallback;
        private Map<String, String> mHeaders;
        private final String mImagePath;


        public ImageRequest(Pair<String, Integer> method, String url, String imagePath, Callback<T, U> callback) {
            // Only the blob-type header is sent; no Authorization header is added for uploads.
            super(method.getValue1(), url, null);
            mCallback = callback;
            mImagePath = imagePath;
            mHeaders = new HashMap<String, String>();
            mHeaders.put("x-ms-blob-type", "BlockBlob");

            // settings for retry policy for every request with overrided volley default retry policy
            setRetryPolicy(new DefaultRetryPolicy(30 * 1000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        }

        @Override
        public Map<String, String> getHeaders() throws AuthFailureError {
            return mHeaders;
        }

        @Override
        protected void deliverResponse(T response) {
            mCallback.onSuccess(response);
        }

        @Override
        public void deliverError(VolleyError error) {
            mCallback.onFailure(error);
        }

        @Override
        protected Response<T> parseNetworkResponse(NetworkResponse response) {
            try {
                // The reply body is ignored; onParse receives null and its return value becomes
                // the success result.
                return Response.success(mCallback.onParse(null), HttpHeaderParser.parseCacheHeaders(response));
            } catch (Exception e) {
                return Response.error(new ParseError(e));
            }
        }

        @Override
        public byte[] getBody() {
            InputStream inputStream = null;
            ByteArrayOutputStream byteBuffer = null;

            try {
                // The whole file is read into memory in 1024-byte chunks when Volley asks for the
                // body, so a file removed after queueing fails only at that point.
                inputStream = new FileInputStream(mImagePath);

                byteBuffer = new ByteArrayOutputStream();
                int bufferSize = 1024;
                byte[] buffer = new byte[bufferSize];

                int len = 0;
                while ((len = inputStream.read(buffer, 0, buffer.length)) != -1) {
                    byteBuffer.write(buffer, 0, len);
                }

                return byteBuffer.toByteArray();
            } catch (IOException e) {
                // Fails the request, so the callback gets onFailure rather than an empty upload.
                throw new RuntimeException(e);
            } finally {
                // Errors while closing are swallowed so they cannot replace the returned bytes or
                // the failure already thrown.
                try {
                    if (byteBuffer != null) {
                        byteBuffer.flush();
                        byteBuffer.close();
                    }
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (IOException ignored) {
                }
            }
        }

        @Override
        public String getBodyContentType() {
            return PROTOCOL_CONTENT_TYPE;
        }
    }

    private RequestQueue mRequestQueue;
    private String mAccessToken;

    protected ApiBase() {
        // App.instance must already exist, because the queue is built from it when a subclass is
        // constructed.
        mRequestQueue = Volley.newRequestQueue(App.instance);
    }

    protected <T, U> void request(Pair<String, Integer> method, String url, IToJSON iToJSON, Callback<T, U> callback) {
        JSONObject json = new JSONObject();
        try {
            // A null iToJSON sends the body {}, and a JSONException from toJSON leaves json as
            // that empty object too.
            json = iToJSON != null ? iToJSON.toJSON() : new JSONObject();
        } catch (JSONException ignored) { }

        String urlApi = Config.API_URL;
        ApiRequest<T, U> request = new ApiRequest<T, U>(method, urlApi + url, json.toString(), callback);
        mRequestQueue.add(request);
    }

    protected <T, U> void request(Pair<String, Integer> method, String url, JSONObject json, Callback<T, U> callback) {
        String urlApi = Config.API_URL;
        // Unlike the IToJSON overload, a null json here sends no body at all.
        ApiRequest<T, U> request = new ApiRequest<T, U>(method, urlApi + url, json != null ? json.toString() : null, callback);
        mRequestQueue.add(request);
    }

    protected <T, U> void request(Pair<String, Integer> method, String url, JSONArray json, Callback<T, U> callback) {
        String urlApi = Config.API_URL;
        ApiRequest<T, U> request = new ApiRequest<T, U>(method, urlApi + url, json != null ? json.toString() : null, callback);
        mRequestQueue.add(request);
    }

    protected <T, U> void request(Pair<String, Integer> method, String url, Callback<T, U> callback) {
        String urlApi = Config.API_URL;
        // Sends no body with whatever method is given.
        ApiRequest<T, U> request = new ApiRequest<T, U>(method, urlApi + url, null, callback);
        mRequestQueue.add(request);
    }

    protected <T, U> void uploadImage(Pair<String, Integer> method, String url, String imagePath, Callback<T, U> callback) {
        // The url is used exactly as passed, with no Config.API_URL prefix, so it must be a
        // complete address.
        ImageRequest<T, U> request = new ImageRequest<>(method, url, imagePath, callback);
        mRequestQueue.add(request);
    }

    public void setAccessToken(String token) {
        mAccessToken = token;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public void reset() {
        // Clears the token for requests built from now on; the filter below accepts every request,
        // so all JSON calls and uploads still pending are cancelled, and Volley delivers neither
        // response nor error to cancelled requests.
        setAccessToken(null);

        // cancel all pending requests
        mRequestQueue.cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(final Request<?> r) {
                return true;
            }
        });
    }
}
