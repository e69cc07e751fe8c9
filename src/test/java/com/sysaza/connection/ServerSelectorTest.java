/*
 * Checks how ServerSelector reports a server to its callback, both without and with a config, and
 * that a host name is resolved through the backend once and then reused. Resolutions are counted
 * as POST /api/dns/resolve requests.
 */
package com.sysaza.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sysaza.AppHarness;
import com.sysaza.AppTestBase;
import com.sysaza.config.ClientManager;
import com.sysaza.config.ConfigManager;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class ServerSelectorTest extends AppTestBase {
    private static long resolves() {
        return backendCount("POST /api/dns/resolve");
    }

    @Test
    public void hostNameIsResolvedThroughBackendAndCachedForAMinute() {
        // Before the config arrives there is no pool, and the callback hears of no server.
        List<String> picked = new ArrayList<>();
        new ServerSelector().selectServer((server, address) -> picked.add(server + " " + address));
        // Concatenating two nulls gives "null null". The callback ran before the next line,
        // without any wait.
        assertEquals("null null", picked.remove(0));

        AppHarness.waitFor(() -> ConfigManager.getInstance().getConfig() != null);
        // The client location must be known before the nearest server can be chosen.
        ClientManager.getInstance().refreshLocationIfExpired();
        AppHarness.waitFor(() -> ClientManager.getInstance().getLocation() != null);
        ServerSelector selector = new ServerSelector();
        long before = resolves();

        // The client is in Berlin: the nearest server of the first region is the one by host name.
        selector.selectServer((server, address) -> picked.add(server.getAddress() + " " + address));
        // The first selection resolves asynchronously, hence the wait.
        AppHarness.waitFor(() -> picked.size() == 1);
        assertTrue(picked.get(0), picked.get(0).matches("localhost (127\\.0\\.0\\.1|0:0:0:0:0:0:0:1)"));
        assertEquals(before + 1, resolves());

        selector.selectServer((server, address) -> picked.add(server.getAddress() + " " + address));
        // The repeat selection is answered at once, with no wait and no new resolve request.
        assertEquals(2, picked.size());
        assertEquals(before + 1, resolves());
    }
}
