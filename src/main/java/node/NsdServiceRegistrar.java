/*
 * Advertises a node on the local network through Android's NSD service as DNS-SD type
 * "_p2p._udp.", using the identity's name as the service name and the node's port. create fetches
 * the system NsdManager, and register then submits the service. The registration outcome arrives
 * later on a listener that only logs it.
 */
package node;

import util.Logger;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import androidx.annotation.NonNull;

import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import p2p.core.PeerId;
import host.Reservation;

public class NsdServiceRegistrar {
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    private static final String tag = NsdServiceRegistrar.class.getName();

    /**
     * System service obtained in create; a null from getSystemService fails fast there.
     */
    private final NsdManager nsdManager;
    private volatile boolean registered = false;
    private final String serviceType;
    /**
     * A single listener is reused for every callback of this registrar's registration and only
     * writes log lines.
     */
    private final NsdRegistrationLogger listener;


    private NsdServiceRegistrar(@NonNull NsdManager nsdManager, @NonNull String serviceType) {
        this.nsdManager = nsdManager;
        this.serviceType = serviceType;
        this.listener = new NsdRegistrationLogger();
    }
    public static class NsdRegistrationLogger implements NsdManager.RegistrationListener {

        private static final String tag = NsdRegistrationLogger.class.getSimpleName();

        @Override
        public void onRegistrationFailed(@NonNull NsdServiceInfo serviceInfo, int errorCode) {
            Logger.info(tag, "onRegistrationFailed : " + errorCode);
        }

        @Override
        public void onServiceRegistered(@NonNull NsdServiceInfo serviceInfo) {
            Logger.info(tag, "onServiceRegistered : " + serviceInfo.getServiceName());
        }

        @Override
        public void onServiceUnregistered(@NonNull NsdServiceInfo serviceInfo) {
            Logger.info(tag, "onServiceUnregistered : " + serviceInfo.getServiceName());
        }

        @Override
        public void onUnregistrationFailed(@NonNull NsdServiceInfo serviceInfo, int errorCode) {
            Logger.info(tag, "onUn-RegistrationFailed : " + errorCode);
        }

    }

    @NonNull
    public static NsdServiceRegistrar create(@NonNull Context context) {
        final NsdManager manager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
        Objects.requireNonNull(manager);
        // The trailing dot is part of the type string handed to NsdManager.
        return new NsdServiceRegistrar(manager, "_p2p._udp.");
    }

    /**
     * Registration runs asynchronously; the flag is set as soon as the request is submitted,
     * before the listener reports success or failure.
     */
    public void register(@NonNull Reservation node) {
        PeerId identity = node.getIdentity();
        NsdServiceInfo serviceInfo = new NsdServiceInfo();
        serviceInfo.setServiceName(identity.getName());
        serviceInfo.setServiceType(serviceType);
        serviceInfo.setPort(node.getPort());

        nsdManager.registerService(serviceInfo, NsdManager.PROTOCOL_DNS_SD, listener);
        registered = true;
    }
}
