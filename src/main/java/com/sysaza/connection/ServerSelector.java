/*
 * Chooses a VPN server for the current region and turns its host name into an address. pickServer
 * rebuilds a RandomPicker pool from the region's server list when needed and draws from it. The
 * list is sorted by distance to the client when the client's location is known. selectServer then
 * resolves a host name through the API's DNS lookup and keeps the answers per host in
 * resolveCache. releaseServer and blockServer pass connection outcomes back to the same pool, so
 * they need a pool built by an earlier pick.
 */
package com.sysaza.connection;

import android.text.format.DateUtils;

import com.google.gson.reflect.TypeToken;
import com.sysaza.api.ApiCallback;
import com.sysaza.api.ApiClient;
import com.sysaza.config.ClientManager;
import com.sysaza.config.ConfigManager;
import com.sysaza.config.RandomPicker;
import com.sysaza.config.StringUtils;
import com.sysaza.models.ClientLocation;
import com.sysaza.models.Config;
import com.sysaza.models.Resolve;
import com.sysaza.models.ResolveAnswer;
import com.sysaza.models.VpnRegion;
import com.sysaza.models.VpnServer;
import com.sysaza.models.VpnServerLocation;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Random;

public class ServerSelector {
    /**
     * Keyed by server host name; an entry is reused for one minute and kept as a fallback when a
     * later lookup returns nothing.
     */
    private HashMap<String, Resolve> resolveCache = new HashMap<String, Resolve>();
    private RandomPicker<VpnServer> serverPool;
    /**
     * The list and client location the pool was last built from; they are compared on each
     * refresh.
     */
    private ArrayList<VpnServer> regionServers;
    private ClientLocation clientLocation;

    private void refreshServers() {
        Config config = ConfigManager.getInstance().getConfig();
        if (config == null) {
           return;
        }

        VpnRegion region = config.getRegion(ConfigManager.getInstance().getRegionCode());
        if (region == null) {
           return;
        }

        // Free servers are used when the client info is not valid or the region has no paid list,
        // but only if a free list exists. With invalid info, five paid servers and two free ones,
        // the two free servers are used; with no free list, the paid list stays.
        boolean useFreeServers = !ClientManager.getInstance().isInfoValid();
        ArrayList<VpnServer> servers = region.getServers();

        if ((useFreeServers || servers == null) && region.getFreeServers() != null) {
            servers = region.getFreeServers();
        }

        if (servers == null || servers.size() == 0) {
           return;
        }

        ClientLocation loc = ClientManager.getInstance().getLocation();

        // Rebuild the pool only when the server list or the client location changed.
        if (serverPool == null || !StringUtils.equalsNullSafe(regionServers, servers) || !StringUtils.equalsNullSafe(clientLocation, loc)) {
            regionServers = servers;
            clientLocation = loc;

            ArrayList<VpnServer> servs = new ArrayList<VpnServer>(servers);

            // Sorting needs a location with at least one positive coordinate; otherwise, including
            // when both coordinates are zero, the pool keeps the given order.
            if (loc != null && (loc.getLatitude() > 0 || loc.getLongitude() > 0)) {
               // Collections.sort is stable, so shuffling first randomizes the order among servers
               // at equal distance or without a location.
               Collections.shuffle(servs);

               final double latitude = loc.getLatitude();
               final double longitude = loc.getLongitude();

               // Nearest servers first; servers without a location go first.
               Collections.sort(servs, new Comparator<VpnServer>() {
                  @Override
                  public int compare(VpnServer left, VpnServer right) {
                      VpnServerLocation leftLocation = left.getLocation();
                      VpnServerLocation rightLocation = right.getLocation();

                      if (leftLocation == null && rightLocation == null) {
                         return 0;
                      } else if (leftLocation != null && rightLocation == null) {
                           return 1;
                      } else if (leftLocation == null && rightLocation != null) {
                           return -1;
                      }

                      double d1 = StringUtils.distanceKm(latitude, longitude, leftLocation.getLat(), leftLocation.getLng());
                      double d2 = StringUtils.distanceKm(latitude, longitude, rightLocation.getLat(), rightLocation.getLng());

                      if (d1 == d2) {
                          return 0;
                      }

                      return d1 > d2 ? 1 : -1;
                  }
               });
            }

            // The pool gets the ordered list, a null second argument, 300000 ms (five minutes) and
            // 3.
            serverPool = new RandomPicker<>(servs, null, 1000L * 60 * 5, 3);
         }
    }

    public void releaseServer(VpnServer server) {
        serverPool.markUsed(server);
    }

    public VpnServer pickServer() {
        refreshServers();
        // Null while no config, region or server list has built the pool.
        return serverPool == null ? null : serverPool.next(clientLocation == null);
    }

    /**
     * The callback runs at once when there is no server, when the address is already an IP, or
     * when a fresh cached answer exists; otherwise it runs from the resolveDns result.
     */
    public void selectServer(ServerCallback callback) {
        VpnServer server = pickServer();
        if (server == null || server.getAddress() == null) {
           callback.onServerSelected(null, null);
           return;
        }

        if (StringUtils.isIpAddress(server.getAddress())) {
           callback.onServerSelected(server, server.getAddress());
           return;
        }

        final Date current = new Date();
        final Resolve cached = resolveCache.get(server.getAddress());

        // Cached DNS answers are reused for one minute.
        if (cached != null && (current.getTime() - cached.getCreated().getTime()) < DateUtils.MINUTE_IN_MILLIS) {
            Random random = new Random();
            // Picking a random answer spreads connections across the host's addresses.
            int index = random.nextInt(cached.getAnswer().size());
            callback.onServerSelected(server, cached.getAnswer().get(index).getData());
            return;
        }

        ApiClient.getInstance().resolveDns(server.getAddress(), new ApiCallback<Resolve>() {
            @Override
            public Type responseType() {
                return new TypeToken<Resolve>() {}.getType();
            }

            @Override
            public void onResult(Resolve response, Exception x) {
                // An empty or failed lookup falls back to the cached answers, even when they are
                // older than a minute; with neither, the host name itself is handed back
                // unchanged.
                Resolve resolve = response == null || response.getAnswer() == null || response.getAnswer().size() == 0 ? cached : response;
                if (resolve == null) {
                   callback.onServerSelected(server, server.getAddress());
                   return;
                }

                Random random = new Random();
                int index = random.nextInt(resolve.getAnswer().size());
                ResolveAnswer pick = resolve.getAnswer().get(index);

                // On the fallback path this stores the same stale entry again, so the next call
                // looks the host up again.
                resolveCache.put(server.getAddress(), resolve);

                callback.onServerSelected(server, pick.getData());
            }
        });
     }

     public void blockServer(VpnServer server) {
        serverPool.setCurrent(server);
     }
}
