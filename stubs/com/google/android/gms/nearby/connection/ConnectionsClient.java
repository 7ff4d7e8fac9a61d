// Stand-in for Nearby Connections (Google Play services), which is not served here:
// it connects advertisers and discoverers inside one process.
package com.google.android.gms.nearby.connection;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

public class ConnectionsClient {
    /** Every client of the process by endpoint id; also the lock for all shared state. */
    private static final Map<String, ConnectionsClient> REGISTRY = new LinkedHashMap<>();
    private static final Random RANDOM = new SecureRandom();
    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    /** A pending or open connection between a requester and an advertiser. */
    private static final class Link {
        ConnectionsClient requester, advertiser;
        ConnectionLifecycleCallback requesterCallback, advertiserCallback; // lifecycle of each side
        PayloadCallback requesterPayloads, advertiserPayloads; // set by acceptConnection
        boolean connected;

        ConnectionsClient other(ConnectionsClient side) {
            return side == requester ? advertiser : requester;
        }

        ConnectionLifecycleCallback lifecycle(ConnectionsClient side) {
            return side == requester ? requesterCallback : advertiserCallback;
        }

        PayloadCallback payloads(ConnectionsClient side) {
            return side == requester ? requesterPayloads : advertiserPayloads;
        }
    }

    private final String id;
    private final Map<String, Link> links = new HashMap<>();
    private String advertisingName;
    private String advertisingService;
    private ConnectionLifecycleCallback advertisingCallback;
    private String discoveryService;
    private EndpointDiscoveryCallback discoveryCallback;

    public ConnectionsClient() {
        synchronized (REGISTRY) {
            String candidate;
            do {
                candidate = randomString(4);
            } while (REGISTRY.containsKey(candidate));
            id = candidate;
            REGISTRY.put(id, this);
        }
    }

    /**
     * Calling this while already advertising just replaces the name, service and callback, and it
     * succeeds here. Nearby instead fails with STATUS_ALREADY_ADVERTISING until stopAdvertising is
     * called.
     */
    public Task<Void> startAdvertising(String name, String serviceId,
            ConnectionLifecycleCallback callback, AdvertisingOptions options) {
        synchronized (REGISTRY) {
            advertisingName = name;
            advertisingService = serviceId;
            advertisingCallback = callback;
            DiscoveredEndpointInfo info = new DiscoveredEndpointInfo(name, serviceId);
            for (ConnectionsClient c : REGISTRY.values()) {
                if (c != this && serviceId.equals(c.discoveryService)) {
                    EndpointDiscoveryCallback cb = c.discoveryCallback;
                    main().post(() -> cb.onEndpointFound(id, info));
                }
            }
        }
        return ok();
    }

    public void stopAdvertising() {
        synchronized (REGISTRY) {
            if (advertisingService == null) return;
            for (ConnectionsClient c : REGISTRY.values()) {
                if (c != this && advertisingService.equals(c.discoveryService)) {
                    EndpointDiscoveryCallback cb = c.discoveryCallback;
                    main().post(() -> cb.onEndpointLost(id));
                }
            }
            advertisingName = null;
            advertisingService = null;
            advertisingCallback = null;
        }
    }

    /**
     * A second call while discovering replaces the service and callback and succeeds here. Nearby
     * instead fails with STATUS_ALREADY_DISCOVERING.
     */
    public Task<Void> startDiscovery(String serviceId, EndpointDiscoveryCallback callback,
            DiscoveryOptions options) {
        synchronized (REGISTRY) {
            discoveryService = serviceId;
            discoveryCallback = callback;
            for (ConnectionsClient c : REGISTRY.values()) {
                if (c != this && serviceId.equals(c.advertisingService)) {
                    DiscoveredEndpointInfo info = new DiscoveredEndpointInfo(c.advertisingName, serviceId);
                    String endpointId = c.id;
                    main().post(() -> callback.onEndpointFound(endpointId, info));
                }
            }
        }
        return ok();
    }

    public void stopDiscovery() {
        synchronized (REGISTRY) {
            discoveryService = null;
            discoveryCallback = null;
        }
    }

    public Task<Void> requestConnection(String name, String endpointId,
            ConnectionLifecycleCallback callback) {
        synchronized (REGISTRY) {
            ConnectionsClient target = REGISTRY.get(endpointId);
            if (target == null || target == this || target.advertisingService == null) {
                return fail(ConnectionsStatusCodes.STATUS_ENDPOINT_UNKNOWN);
            }
            Link link = new Link();
            link.requester = this;
            link.requesterCallback = callback;
            link.advertiser = target;
            link.advertiserCallback = target.advertisingCallback;
            links.put(target.id, link);
            target.links.put(id, link);
            String token = randomString(5);
            ConnectionInfo outgoing = new ConnectionInfo(target.advertisingName, token, false);
            ConnectionInfo incoming = new ConnectionInfo(name, token, true);
            main().post(() -> callback.onConnectionInitiated(target.id, outgoing));
            main().post(() -> link.advertiserCallback.onConnectionInitiated(id, incoming));
        }
        return ok();
    }

    public Task<Void> acceptConnection(String endpointId, PayloadCallback callback) {
        synchronized (REGISTRY) {
            Link link = links.get(endpointId);
            if (link == null || link.connected) {
                return fail(ConnectionsStatusCodes.STATUS_ENDPOINT_UNKNOWN);
            }
            if (this == link.requester) link.requesterPayloads = callback;
            else link.advertiserPayloads = callback;
            if (link.requesterPayloads != null && link.advertiserPayloads != null) {
                link.connected = true;
                postResult(link, ConnectionsStatusCodes.STATUS_OK);
            }
        }
        return ok();
    }

    public Task<Void> rejectConnection(String endpointId) {
        synchronized (REGISTRY) {
            Link link = links.get(endpointId);
            if (link == null || link.connected) {
                return fail(ConnectionsStatusCodes.STATUS_ENDPOINT_UNKNOWN);
            }
            drop(link);
            postResult(link, ConnectionsStatusCodes.STATUS_CONNECTION_REJECTED);
        }
        return ok();
    }

    public Task<Void> sendPayload(String endpointId, Payload payload) {
        synchronized (REGISTRY) {
            Link link = links.get(endpointId);
            if (link == null || !link.connected) {
                return fail(ConnectionsStatusCodes.STATUS_NOT_CONNECTED_TO_ENDPOINT);
            }
            PayloadCallback mine = link.payloads(this);
            PayloadCallback theirs = link.payloads(link.other(this));
            String peerId = link.other(this).id;
            long payloadId = payload.getId();
            // Bytes payloads of any length pass here, while Nearby rejects those larger than
            // ConnectionsClient.MAX_BYTES_DATA_SIZE.
            if (payload.getType() == Payload.Type.BYTES) {
                byte[] bytes = payload.asBytes();
                Payload copy = new Payload(payloadId, Payload.Type.BYTES, bytes, null, null);
                main().post(() -> theirs.onPayloadReceived(id, copy));
                postUpdate(mine, peerId, theirs, payloadId, PayloadTransferUpdate.Status.SUCCESS,
                        bytes.length, bytes.length);
                return ok();
            }
            // The whole file is copied before sendPayload returns, on the calling thread and under
            // the registry lock. Nearby returns at once, transfers in the background and reports
            // progress as the data moves.
            File dir = new File(Environment.getExternalStorageDirectory(), "Download/Nearby");
            File target = new File(dir, String.valueOf(payloadId));
            long total;
            try {
                dir.mkdirs();
                total = copy(payload.source, target);
            } catch (IOException | RuntimeException e) {
                return fail(ConnectionsStatusCodes.STATUS_ERROR);
            }
            Payload copy = new Payload(payloadId, Payload.Type.FILE, null, new Payload.File(target), null);
            main().post(() -> theirs.onPayloadReceived(id, copy));
            // Part of the file in progress, then SUCCESS as the last update: none says 100 % in progress.
            postUpdate(mine, peerId, theirs, payloadId, PayloadTransferUpdate.Status.IN_PROGRESS, total / 2, total);
            postUpdate(mine, peerId, theirs, payloadId, PayloadTransferUpdate.Status.SUCCESS, total, total);
        }
        return ok();
    }

    public void disconnectFromEndpoint(String endpointId) {
        synchronized (REGISTRY) {
            Link link = links.get(endpointId);
            if (link == null) return;
            drop(link);
            ConnectionLifecycleCallback cb = link.lifecycle(link.other(this));
            main().post(() -> cb.onDisconnected(id));
        }
    }

    private static void drop(Link link) {
        link.requester.links.remove(link.advertiser.id);
        link.advertiser.links.remove(link.requester.id);
    }

    private static void postResult(Link link, int code) {
        ConnectionResolution resolution = new ConnectionResolution(new Status(code));
        String requesterId = link.requester.id;
        String advertiserId = link.advertiser.id;
        main().post(() -> link.requesterCallback.onConnectionResult(advertiserId, resolution));
        main().post(() -> link.advertiserCallback.onConnectionResult(requesterId, resolution));
    }

    /** Sends the same update to the receiver (about this client) and to this client (about the peer). */
    private void postUpdate(PayloadCallback mine, String peerId, PayloadCallback theirs,
            long payloadId, int status, long transferred, long total) {
        PayloadTransferUpdate update = new PayloadTransferUpdate(payloadId, status, transferred, total);
        main().post(() -> theirs.onPayloadTransferUpdate(id, update));
        main().post(() -> mine.onPayloadTransferUpdate(peerId, update));
    }

    /** Copies the descriptor's content to the file, closes the descriptor, and returns the length. */
    private static long copy(ParcelFileDescriptor source, File target) throws IOException {
        long total = 0;
        try (OutputStream out = new FileOutputStream(target)) {
            InputStream in = new FileInputStream(source.getFileDescriptor()); // the descriptor owns the fd
            byte[] buffer = new byte[64 * 1024];
            for (int n; (n = in.read(buffer)) != -1; total += n) {
                out.write(buffer, 0, n);
            }
        } finally {
            try {
                source.close();
            } catch (IOException | RuntimeException ignored) {
                // The content has been read; a failing close must not fail the transfer.
            }
        }
        return total;
    }

    private static Handler main() { return new Handler(Looper.getMainLooper()); }

    private static Task<Void> ok() { return Tasks.forResult(null); }

    private static Task<Void> fail(int code) {
        return Tasks.forException(new ApiException(new Status(code)));
    }

    private static String randomString(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        }
        return sb.toString();
    }
}
