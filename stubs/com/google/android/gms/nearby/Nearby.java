// Stand-in for Nearby Connections (Google Play services), which is not served here:
// it connects advertisers and discoverers inside one process.
package com.google.android.gms.nearby;

import android.content.Context;
import com.google.android.gms.nearby.connection.ConnectionsClient;
import java.util.Map;
import java.util.WeakHashMap;

public final class Nearby {
    private static final Map<Context, ConnectionsClient> CLIENTS = new WeakHashMap<>();

    private Nearby() {}

    /** One client per Context object (Context does not override equals, so keys match by identity). */
    public static synchronized ConnectionsClient getConnectionsClient(Context context) {
        ConnectionsClient client = CLIENTS.get(context);
        if (client == null) {
            client = new ConnectionsClient();
            CLIENTS.put(context, client);
        }
        return client;
    }
}
