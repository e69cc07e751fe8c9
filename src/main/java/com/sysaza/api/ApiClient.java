/*
 * Singleton HTTP client for the app's backend. Each public call builds a JSON parameter map,
 * usually stamped with device details, and passes it through request, requestWithAuth and
 * executeRequest. Calls that need auth first get a token through one shared auth round, which
 * later callers queue on instead of starting their own. executeRequest picks a backend server from
 * the selector unless it is given a full URL, sends the token as a Base64 Authorization header,
 * and on the first 401 drops the token and retries once after reauthenticating.
 */
package com.sysaza.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.gson.reflect.TypeToken;
import com.sysaza.config.DeviceInfo;
import com.sysaza.models.ApiServer;
import com.sysaza.vpn.R;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import timber.log.Timber;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@SuppressWarnings({"unused", "ConstantConditions"})
public class ApiClient {

    private static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

    // Non-null only while an auth request is in flight; it holds every callback waiting on that
    // round and is guarded by this object's lock.
    private ArrayList<ApiCallback<HashMap<String, Object>>> pendingAuthCallbacks;
    private SharedPreferences prefs;
    private ApiServerSelector serverSelector;
    private OkHttpClient httpClient;
    // Current auth token, loaded from prefs by initPrefs, replaced by each successful auth and
    // cleared on a 401.
    private String token;
    // Scheme, host and port of the CloudKit config query, a setting read by initPrefs.
    private String cloudKitAddress;

    // Connect, read and write timeouts are 10 seconds each and apply to every call, the CloudKit
    // query included.
    public ApiClient()
    {
        OkHttpClient.Builder httpClientBuilder = new OkHttpClient().newBuilder();
        httpClientBuilder.connectTimeout(10, TimeUnit.SECONDS);
        httpClientBuilder.readTimeout(10, TimeUnit.SECONDS);
        httpClientBuilder.writeTimeout(10, TimeUnit.SECONDS);
        httpClient = httpClientBuilder.build();
        serverSelector = new ApiServerSelector();
    }

    // Mutates and returns the given map, or a new one when it is null, so callers' own keys travel
    // alongside the six client fields.
    private HashMap<String, Object> addClientInfo(HashMap<String, Object> params)
    {
        if (params == null)
            params = new HashMap<>();
        params.put("client_hash", DeviceInfo.getInstance().getDeviceId());
        params.put("client_version", DeviceInfo.getInstance().getAppVersion());
        params.put("client_os", "Android");
        params.put("client_os_version", DeviceInfo.osVersion);
        params.put("client_app_id", DeviceInfo.getInstance().getPackageName());
        params.put("client_model", DeviceInfo.getInstance().getDeviceModel());
        return params;
    }

    // Coalesces auth: the first caller creates the pending list and sends the request, and callers
    // arriving before its result only join the list. The auth call itself passes auth=false so it
    // never waits on itself.
    private void authenticate(ApiCallback<HashMap<String, Object>> callback)
    {
        synchronized (this) {
            if (pendingAuthCallbacks != null) {
                pendingAuthCallbacks.add(callback);
                return;
            }
            pendingAuthCallbacks = new ArrayList<>();
            pendingAuthCallbacks.add(callback);
        }
        request(
                "POST", "/api/clients/auth", addClientInfo(null), false,
                new ApiCallback<HashMap<String, Object>>() {
                    @Override
                    public Type responseType() {
                        return new TypeToken<HashMap<String, Object>>(){}.getType();
                    }
                    @Override
                    public void onResult(HashMap<String, Object> response, Exception error) {
                        // Store the received token in prefs
                        if ((error == null) && (response != null)) {
                            // A token is saved only when the response holds a "token" key;
                            // otherwise the waiting callbacks still run, but the token stays null.
                            if (response.size() > 0) {
                                Object tokenObject = response.get("token");
                                if (tokenObject != null) {
                                    String token = tokenObject.toString();
                                    ApiClient.this.token = token;
                                    prefs.edit().putString("token", token).apply();
                                }
                            }
                        }
                        // Get callbacks whose auth requests are pending
                        ArrayList<ApiCallback<HashMap<String, Object>>> callbacks = null;
                        synchronized (ApiClient.this) {
                            if (pendingAuthCallbacks != null) {
                                // The list is copied and cleared under the lock and run outside
                                // it, so a callback that starts a new auth creates a fresh list
                                // instead of joining this finished one.
                                callbacks = new ArrayList<>(pendingAuthCallbacks);
                                pendingAuthCallbacks = null;
                            }
                        }
                        // Execute callbacks if any
                        if (callbacks != null) {
                            for (ApiCallback<HashMap<String, Object>> pendingCallback : callbacks)
                                pendingCallback.onResult(response, error);
                        }
                    }
                }
        );
    }

    public static ApiClient getInstance()
    {
        return InstanceHolder.INSTANCE;
    }

    // Raw Call type and untyped callback let callers pick any result type. A path beginning with
    // "http" is used as a complete URL and bypasses the server selector, so that server is never
    // marked as succeeded or failed.
    private Call executeRequest(final String method, final String path, final HashMap<String, Object> params, final Integer attempt, final ApiCallback callback)
    {
        if (method == null)
            throw new NullPointerException("method == null");
        if (method.length() == 0)
            throw new IllegalArgumentException("method.length() == 0");

        if (path == null)
            throw new NullPointerException("path == null");
        if (path.length() == 0)
            throw new IllegalArgumentException("path.length() == 0");

        final ApiServer usedServer;

        if (!path.startsWith("http")) {
            usedServer = selectServer();
            // This exception is thrown synchronously; request and the 401 retry catch it and
            // deliver it to the callback.
            if (usedServer == null || usedServer.getAddress().length() <= 0)
                throw new InvalidParameterException("No server address to use");
        } else {
            usedServer = null;
        }

        // Captured once, so the header and the 401 check both refer to the token this exact
        // request carried.
        final String sentToken = token;
        final Callback okCallback =
        new Callback() {
            @Override
            public void onResponse(final Call call, final Response response) throws IOException {
                // Mark used server as succeeded
                if (usedServer != null)
                    serverSelector.markSucceeded(usedServer);
                // Handle the response.
                ResponseBody responseBody = response.body();
                // The body can be read only once, so it is read into a string here and closed
                // after delivery.
                String responseBodyString = responseBody.string();
                Timber.d("Response s: %s", responseBodyString);
                if (response.isSuccessful()) {
                    if (callback != null) {
                        callback.deliver(responseBodyString, null);
                    }
                } else if (response.code() == 401 && attempt == 0) {
                    // On first 401 try to re-authenticate. Only the token this request carried is
                    // cleared: one that arrived in the meantime stays for the retry and for the
                    // callers waiting on that auth.
                    synchronized (ApiClient.this) {
                        if (token == sentToken)
                            token = null;
                    }
                    // Only attempt 0 retries, and the retry runs as attempt 1, so a second 401 is
                    // delivered as an ApiException. Clearing token forces a fresh auth first,
                    // except for the auth call itself, whose round is still pending and would only
                    // queue the retry behind itself.
                    try {
                        // Example: attempt 0 gets a 401, so the token is cleared and this call
                        // runs as attempt 1 with auth=true; that triggers a new auth round, and
                        // once a token arrives the request is sent again.
                        requestWithAuth(method, path, params, !path.equals("/api/clients/auth"), attempt + 1, callback);
                    }
                    catch (Exception e) {
                        if (callback != null) {
                            callback.deliver(null, e);
                        }
                    }
                } else {
                    Timber.d(response.toString());
                    if (callback != null) {
                        callback.deliver(null, new ApiException(response.code(), response.message()));
                    }
                }
                responseBody.close();
            }
            @Override
            public void onFailure(final Call call, final IOException e) {
                // Mark used server as failed
                if (usedServer != null)
                    serverSelector.markFailed(usedServer);
                // Handle error request.
                Timber.d(e.toString());
                if (callback != null) {
                    callback.deliver(null, e);
                }
            }
        };

        Request.Builder requestBuilder = new Request.Builder()
            .addHeader("Accept", "application/json");

        // The header value is the Base64 of the token's UTF-8 bytes with no line breaks, so "abc"
        // is sent as "YWJj".
        if (sentToken != null)
            requestBuilder.addHeader(
                    "Authorization",
                    Base64.encodeToString(sentToken.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP)
            );

        // A relative path is appended directly to the server address, so the address must not end
        // in a slash that would double with the path's leading one.
        String url = usedServer != null ? (usedServer.getAddress() + path) : path;
        HttpUrl httpUrl = HttpUrl.get(url);

        // Methods other than POST and GET receive no body or method call on the builder.
        if (method.equals("POST")) {
            RequestBody body = null;
            if (params.size() > 0) {
                String paramStr = callback.serialize(params);
                Timber.d("Request u: %s p: %s", url, paramStr);
                body = RequestBody.create(JSON_MEDIA_TYPE, paramStr);
            }
            requestBuilder.post(body);
        } else if (method.equals("GET")) {
            if (params.size() > 0) {
                HttpUrl.Builder urlBuilder = httpUrl.newBuilder();
                for (Map.Entry<String, Object> entry : params.entrySet())
                    urlBuilder.addQueryParameter(entry.getKey(), entry.getValue().toString());
            }
            requestBuilder.get();
        }

        requestBuilder.url(httpUrl);

        Request request = requestBuilder.build();
        Call call = httpClient.newCall(request);

        call.enqueue(okCallback);

        return call;
    }

    // Entry point for every public call. It starts at attempt 0 and turns any synchronous
    // exception, such as a bad argument or no server, into a delivered error rather than a throw.
    private void request(String method, String path, HashMap<String, Object> params, boolean auth, ApiCallback callback)
    {
        try {
            requestWithAuth(method, path, params, auth, 0, callback);
        }
        catch (Exception e) {
            if (callback != null) {
                callback.deliver(null, e);
            }
        }
    }

    private void requestWithAuth(
            final String method,
            final String path,
            final HashMap<String, Object> params,
            boolean auth,
            final Integer attempt,
            final ApiCallback callback
    )
    {
        // With auth off, or with a token already held, the request goes straight out; otherwise it
        // waits on the shared auth round.
        if (auth && token == null) {
            authenticate(
                new ApiCallback<HashMap<String, Object>>() {
                    @Override
                    public Type responseType() {
                        return new TypeToken<HashMap<String, Object>>(){}.getType();
                    }
                    @Override
                    public void onResult(HashMap<String, Object> response, Exception error) {
                        // The token is re-read after auth, so a token set by a parallel round also
                        // lets this request proceed. When auth ended without a token, the callback
                        // gets the auth error, which is null if the server simply returned no
                        // token.
                        if (token != null) {
                            try {
                                // The same attempt number is kept, so a request that waited on
                                // auth still has its one 401 retry available.
                                executeRequest(method, path, params, attempt, callback);
                            }
                            catch (Exception e) {
                                if (callback != null) {
                                    callback.deliver(null, e);
                                }
                            }
                        } else {
                            if (callback != null) {
                                callback.deliver(null, error);
                            }
                        }
                    }
                }
            );
        } else {
            executeRequest(method, path, params, attempt, callback);
        }
    }

    private ApiServer selectServer()
    {
        return serverSelector.pickServer();
    }

    // Needs a token, so the first call in a session may trigger an auth round before this request
    // is sent.
    public void sendClientInfo(ApiCallback callback)
    {
        request("POST", "/api/clients/info", addClientInfo(null), true, callback);
    }

    /// Fetches configuration records from CloudKit
    public void fetchCloudKitConfig(ApiCallback callback)
    {
        // Builds the nested query object
        // {"query":{"recordType":"Configurations","filterBy":[{"fieldName":"bundle_identifier","fieldValue":{"value":...},"comparator":"EQUALS"}]}};
        // no client info is added.
        HashMap<String, Object> params = new HashMap<>();
        HashMap<String, Object> queryParams = new HashMap<>();
        ArrayList<Object> filterArrayParams = new ArrayList<>();
        HashMap<String, Object> filterParams = new HashMap<>();
        HashMap<String, Object> filterValueParams = new HashMap<>();
        filterParams.put("fieldName", "bundle_identifier");
        filterValueParams.put("value", "com.example.android");
        filterParams.put("fieldValue", filterValueParams);
        filterParams.put("comparator", "EQUALS");
        filterArrayParams.add(filterParams);
        queryParams.put("recordType", "Configurations");
        queryParams.put("filterBy", filterArrayParams);
        params.put("query", queryParams);
        // Sent with auth off. Because the path starts with cloudKitAddress, it is treated as a
        // full URL when that address begins with "http", so initPrefs must run first.
        request(
                "POST",
                cloudKitAddress + "/database/1/YOUR_ICLOUD_CONTAINER_ID/" +
                "production/public/records/query?ckAPIToken=" +
                "YOUR_CLOUDKIT_API_TOKEN",
                params,
                false,
                callback
        );
    }

    public void fetchConfig(ApiCallback callback)
    {
        request("POST", "/api/clients/config", addClientInfo(null), true, callback);
    }

    public void confirmCode(String code, ApiCallback callback)
    {
        HashMap<String, Object> parameters = new HashMap<>();
        parameters.put("code", code);
        request("POST", "/api/clients/confirm", addClientInfo(parameters), true, callback);
    }

    // Must run before any auth response arrives, because the auth callback writes the token to
    // prefs; a token stored earlier lets later requests skip auth.
    public void initPrefs(Context context)
    {
        if (context == null)
            throw new NullPointerException("context == null");
        prefs = context.getSharedPreferences("api_client_prefs", Context.MODE_PRIVATE);
        token = prefs.getString("token", null);
        cloudKitAddress = context.getString(R.string.cloudkit_address);
    }

    public void linkEmail(String email, ApiCallback callback)
    {
        HashMap<String, Object> params = new HashMap<>();
        params.put("email", email);
        request("POST", "/api/clients/link", addClientInfo(params), true, callback);
    }

    // Sent without requiring a token, though the header is still attached when a token is held.
    public void reportLocation(ApiCallback callback)
    {
        request("POST", "/api/clients/location", addClientInfo(null), false, callback);
    }

    public void resolveDns(String name, ApiCallback callback)
    {
        HashMap<String, Object> params = new HashMap<>();
        params.put("name", name);
        request("POST", "/api/dns/resolve", addClientInfo(params), false, callback);
    }

    public void unlink(ApiCallback callback)
    {
        request("POST", "/api/clients/unlink", addClientInfo(null), true, callback);
    }

    public void validatePurchases(List purchases, ApiCallback callback)
    {
        HashMap<String, Object> params = null;
        // A null or empty list omits the "purchases" key, so only client info is posted.
        if (purchases != null && purchases.size() > 0) {
            params = new HashMap<>();
            params.put("purchases", purchases);
        }
        request("POST", "/api/purchases/validate", addClientInfo(params), true, callback);
    }

    // Holder idiom: the client is built lazily on the first getInstance call, and class
    // initialization makes that thread-safe.
    private static class InstanceHolder {
        static final ApiClient INSTANCE = new ApiClient();
    }
}
