/*
 * Caches the server's client info and client location in private SharedPreferences as Base64
 * Java-serialized strings, mirrors them in memory, and tells Observers when a fresh copy arrives.
 * init must run first: it opens client_prefs and loads both cached values, and each refresh method
 * returns early while prefs is null. A refresh stamps a timestamp and asks ApiClient for new data.
 * On success it saves, reloads from prefs and notifies; on failure it back-dates the stamp so the
 * next expiry check retries soon. Info expires after one hour, location after three.
 */
package com.sysaza.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateUtils;

import com.google.gson.reflect.TypeToken;
import com.sysaza.api.ApiCallback;
import com.sysaza.api.ApiClient;
import com.sysaza.models.ClientInfo;
import com.sysaza.models.ClientLocation;

import timber.log.Timber;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.Objects;
import java.util.Observable;

public class ClientManager extends Observable {
    private ClientInfo info;
    private ClientLocation location;
    private SharedPreferences prefs;

    ClientManager() {
    }

    public static ClientManager getInstance() {
        return ClientManagerHolder.instance;
    }

    /**
     * Reads back what saveInfo wrote, and info changes only when a non-null object comes back, so
     * a missing or unreadable entry keeps the previous value. The catch covers a stored object of
     * another class, whose cast throws; it zeroes the stamp so the next refreshInfoIfExpired
     * fetches at once.
     */
    private void loadInfo() {
        try {
            String clientInfoSerialized = prefs.getString("clientInfo", null);

            if (clientInfoSerialized != null && clientInfoSerialized.length() > 0) {
                ClientInfo tmp = (ClientInfo) Serializer.deserializeFromBase64(clientInfoSerialized);

                if (tmp != null) {
                    synchronized (this) {
                        info = tmp;
                    }
                }
            }

        } catch (Exception e) {
            Timber.d("i load failed: %s", e.toString());
            //reset timestamp to trigger fetch on next load
            prefs.edit().putLong("lastInfoUpdateTS", 0).apply();
        }
    }

    /**
     * Works like loadInfo, for the location entry and its stamp.
     */
    private void loadLocation() {
        try {
            String clientLocationSerialized = prefs.getString("clientLocation", null);

            if (clientLocationSerialized != null && clientLocationSerialized.length() > 0) {
                ClientLocation tmp = (ClientLocation) Serializer.deserializeFromBase64(clientLocationSerialized);

                if (tmp != null) {
                    synchronized (this) {
                        location = tmp;
                    }
                }
            }
        } catch (Exception e) {
            Timber.d("client l load failed: %s", e.toString());
            //reset timestamp to trigger fetch on next load
            prefs.edit().putLong("lastLocationUpdateTS", 0).apply();
        }
    }

    /**
     * setChanged must come first, since notifyObservers does nothing unless the object is marked
     * changed. Observers get the key name as the argument.
     */
    private void notifyInfoChanged() {
        setChanged();
        notifyObservers("clientInfo");
    }

    private void notifyLocationChanged() {
        setChanged();
        notifyObservers("clientLocation");
    }

    private void saveInfo(ClientInfo info) {

        if (info == null) {
            Timber.d("client i == null");
            return;
        }

        try {
            String infoSerialized = Serializer.serializeToBase64(info);

            if (infoSerialized != null && infoSerialized.length() > 0) {
                prefs.edit().putString("clientInfo", infoSerialized).apply();
            }

        } catch (Exception e) {
            Timber.d("client l save failed: %s", e.toString());
            //reset timestamp to trigger fetch on next load
            prefs.edit().putLong("lastInfoUpdateTS", 0).apply();
        }
    }

    private void saveLocation(ClientLocation location) {
        if (location == null) {
            Timber.d("client l == null");
            return;
        }

        try {
            String clientSerialized = Serializer.serializeToBase64(location);

            if (clientSerialized != null && clientSerialized.length() > 0) {
                prefs.edit().putString("clientLocation", clientSerialized).apply();
            }

        } catch (Exception e) {
            Timber.d("client l save failed: %s", e.toString());
            //reset timestamp to trigger fetch on next load
            prefs.edit().putLong("lastLocationUpdateTS", 0).apply();
        }
    }

    /**
     * Stamps the time before the request, so a refreshInfoIfExpired call made while the request
     * runs sees a fresh stamp and does not start another.
     */
    public void refreshInfo() {

        if (prefs == null) {
            Timber.d("client manager not initialized");
            return;
        }

        Date now = new Date();

        //store for nextime check
        prefs.edit().putLong("lastInfoUpdateTS", now.getTime()).apply();

        ApiClient.getInstance().sendClientInfo(new ApiCallback<ClientInfo>() {
            @Override
            public Type responseType() {
                return new TypeToken<ClientInfo>() {
                }.getType();
            }

            @Override
            public void onResult(ClientInfo clientInfo, Exception exception) {
                // On failure the stamp becomes now minus 1 h plus 5 s. For example, now =
                // 10,000,000 ms stores 6,405,000, so diff reaches 3,600,000 at 10,005,000 and the
                // next check fetches again.
                if (exception == null && clientInfo != null) {
                    //store as string
                    saveInfo(clientInfo);

                    //load in memory
                    loadInfo();

                    //notify changes
                    notifyInfoChanged();
                } else {
                    //mark as almost expired so the next check retries after about 5 seconds
                    prefs.edit().putLong("lastInfoUpdateTS", new Date().getTime() - DateUtils.HOUR_IN_MILLIS + 5000).apply();
                }
            }
        });
    }

    public void refreshInfoIfExpired() {
        if (prefs == null) {
            Timber.d("client manager not initialized");
            return;
        }

        // A missing stamp reads as 0, so the first call after install always fetches, and a stamp
        // zeroed by a failed load or save does the same.
        long lastUpdateTS = prefs.getLong("lastInfoUpdateTS", 0);
        long diff = new Date().getTime() - lastUpdateTS;

        if (diff < DateUtils.HOUR_IN_MILLIS) {
            return;
        }

        //expired
        refreshInfo();
    }

    public void refreshLocationIfExpired() {
        if (prefs == null) {
            Timber.d("client manager not initialized");
            return;
        }

        // 10,800,000 ms is 3 × 3,600,000, the location expiry. Unlike the info path, this method
        // stamps and requests inline instead of delegating to a separate refresh method.
        long lastUpdateTS = prefs.getLong("lastLocationUpdateTS", 0);
        Date now = new Date();
        long diff = now.getTime() - lastUpdateTS;

        //3 hours
        if (diff < 10800000) {
            return;
        }

        //store for nextime check
        prefs.edit().putLong("lastLocationUpdateTS", now.getTime()).apply();

        ApiClient.getInstance().reportLocation(new ApiCallback<ClientLocation>() {
            @Override
            public Type responseType() {
                return new TypeToken<ClientLocation>() {
                }.getType();
            }

            @Override
            public void onResult(ClientLocation clientLocation, Exception exception) {
                // With now = 20,000,000 ms, the failure branch stores 9,205,000, and diff reaches
                // 10,800,000 at 20,005,000.
                if (exception == null && clientLocation != null) {
                    //store as string
                    saveLocation(clientLocation);

                    //load in memory
                    loadLocation();

                    //notify changes
                    notifyLocationChanged();
                } else {
                    //mark as almost expired so the next check retries after about 5 seconds
                    prefs.edit().putLong("lastLocationUpdateTS", new Date().getTime() - 10800000 + 5000).apply();
                }
            }
        });
    }

    /**
     * Reads under the same lock that loadInfo writes under.
     */
    public ClientInfo getInfo() {
        synchronized (this) {
            return info;
        }
    }

    public ClientLocation getLocation() {
        synchronized (this) {
            return location;
        }
    }

    /**
     * Times are compared in seconds, since now is divided by 1000. Expiration 1000 with request
     * 900 is valid at now = 950 s and invalid from 1000 s on. An expiration not after the request
     * time is never valid.
     */
    public boolean isInfoValid() {
        if (info == null) {
            return false;
        }

        Date now = new Date();

        boolean isValid = info.getExpiration_time() > info.getRequest_time();
        isValid = isValid && info.getExpiration_time() > now.getTime() / 1000;

        return isValid;
    }

    /**
     * Throws NullPointerException for a null context. Loading both values here makes getInfo and
     * getLocation return cached data before any refresh.
     */
    public void init(Context context) {
        Objects.requireNonNull(context, "context == null");
        prefs = context.getSharedPreferences("client_prefs", Context.MODE_PRIVATE);

        //load in memory
        loadInfo();

        loadLocation();
    }

    /**
     * Returns 0 before any info is loaded, otherwise the raw expiration value, in the units
     * isInfoValid compares against seconds.
     */
    public long getExpirationTime() {

        if (info == null) {
            return 0;
        }

        return info.getExpiration_time();
    }

    /**
     * Class initialization creates the single instance on the first getInstance call.
     */
    private static class ClientManagerHolder {
        static final ClientManager instance = new ClientManager();
    }
}
