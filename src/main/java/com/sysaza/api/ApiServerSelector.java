package com.sysaza.api;

import com.sysaza.config.ClientManager;
import com.sysaza.config.ConfigManager;
import com.sysaza.config.RandomPicker;
import com.sysaza.models.ApiServer;
import com.sysaza.models.Config;

import java.util.ArrayList;

/**
 * Chooses backend servers from the current config for ApiClient requests.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class ApiServerSelector {

    private RandomPicker<ApiServer> servers;

    private void refreshServers()
    {
        Config config = ConfigManager.getInstance().getConfig();
        if (config == null)
            return;
        ArrayList<ApiServer> list;
        // Clients with valid info use the backend list; all others use the free list.
        if (ClientManager.getInstance().isInfoValid()) {
            list = config.getBackendServers();
        } else {
            list = config.getFreeBackendServers();
        }
        // A null or empty list keeps the previous picker. An equal list keeps the existing picker
        // and what markUsed and setCurrent recorded on it.
        if (list != null && list.size() != 0) {
            // Rebuild the picker only when the server list changed
            if (servers == null || servers.getItems() == null || !servers.getItems().equals(list))
                servers = new RandomPicker<>(list, null, 5 * 60 * 1000, 2);
        }
    }

    // The server should be one returned by pickServer, and is reported after an IOException.
    public void markFailed(ApiServer server)
    {
        servers.markUsed(server);
    }

    // Refreshes on every pick, so config or client-status changes apply to the next request.
    // Null while no config has given a server list.
    public ApiServer pickServer()
    {
        refreshServers();
        return servers == null ? null : servers.next(true);
    }

    public void markSucceeded(ApiServer server)
    {
        servers.setCurrent(server);
    }
}
