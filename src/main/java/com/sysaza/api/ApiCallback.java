/*
 * Base for typed API result handlers. A subclass names its result type through responseType, and
 * deliver turns a raw JSON body into that type with Gson. It then hands the result, with any
 * error, to onResult on the Android main thread, and serialize turns request parameters into the
 * JSON body the client sends.
 */
package com.sysaza.api;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.HashMap;

@SuppressWarnings({"unused", "CanBeFinal"})
public abstract class ApiCallback<T> {

    public ApiCallback()
    {

    }

    public abstract void onResult(final T response, final Exception error);

    // Yields null when the body is null, when responseType returns null, or when Gson fails; a
    // parse failure is only printed, never passed on as an error.
    public T parseBody(final String body)
    {
        T item = null;
        Type type = responseType();
        if (body != null && type != null) {
            try {
                item = new Gson().fromJson(body, type);
            } catch (Exception e) {
                System.out.println("API JSON deserialization failed: " + e.toString());
            }
        }
        return item;
    }

    public void deliver(String body, final Exception error)
    {
        // Parsing happens on the calling thread, and only onResult moves to the main looper; when
        // the caller is already on it, onResult runs synchronously.
        final T item = parseBody(body);
        if (Looper.myLooper() == Looper.getMainLooper()) {
            onResult(item, error);
        } else {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(
                new Runnable() {
                    @Override
                    public void run()
                    {
                        onResult(item, error);
                    }
                }
            );
        }
    }

    public abstract Type responseType();

    public String serialize(HashMap<String, Object> params)
    {
        return new Gson().toJson(params);
    }
}
