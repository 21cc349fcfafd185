/*
 * Asks the system for a cellular MMS network or a Wi-Fi internet network, binds the whole process
 * to it once it comes up, and releases it later. All state lives in static fields, so every
 * instance, including the one checkMMSAPNState creates, shares one request, one callback and one
 * connection state. beginMmsConnectivity registers the callback with a request, and the callback
 * updates mAPNState and binds the process. endMmsConnectivity unbinds, resets the state and
 * unregisters the callback. checkMMSAPNState starts a request and polls the state until it
 * connects or times out.
 */
package com.samsung.attvvm.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.util.Log;

import com.samsung.attvvm.VVM;

public class ConnectionHandler {

    private static final  String TAG = "ConnectionHandler";
    private static ConnectionHandler sInstance = null;
    /**
     * Written by the network callback thread and read by the polling loop in checkMMSAPNState.
     */
    public static NetworkInfo.State mAPNState = NetworkInfo.State.DISCONNECTED;
    /**
     * Records that the cellular branch was chosen, so onLost knows it may end the connection.
     */
    private static Boolean mMobileData = false;
    public static ConnectivityManager mConnMgr = null;
    private static ConnectivityManager.NetworkCallback mNetworkCallback = null;
    public static NetworkRequest mNetworkRequest = null;

    /**
     * Lazy singleton created under the class lock. Its state is static, so it is shared with any
     * other instance.
     */
    public static synchronized ConnectionHandler getInstance() {
        if (sInstance == null) {
            sInstance = new ConnectionHandler();
        }
        return sInstance;
    }
    
    public boolean checkMMSAPNState(Context context, String vvmOnGvvmURL) {
        Log.d(TAG, "checkMMSAPNState()");
        ConnectionHandler connectionHandler = new ConnectionHandler();
        connectionHandler.beginMmsConnectivity(context);
        // Up to 31 checks 500 ms apart (loopCount 30 down to 0), about 15.5 seconds in all. On
        // success the connection is left open for the caller, and it is ended only on timeout or
        // interrupt.
        int loopCount = 30;
        try {
                while (loopCount >= 0) {
                    if (mAPNState == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                    loopCount--;
                    Thread.sleep(500);
                }
        } catch (InterruptedException e) {
                e.printStackTrace();
                Log.e(TAG, "checkMMSAPNState::::Exception is " + e.getMessage());
        }
        connectionHandler.endMmsConnectivity();
        return false;

    }
    
    public void beginMmsConnectivity(final Context context) {
        mConnMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        final NetworkRequest.Builder requestBuilder = new NetworkRequest.Builder();
        Log.d(TAG, "VVM Mobile data enabled :" + Utility.isMobileDataEnabled(context));
        // Cellular MMS is used when the user is not authenticated yet or mobile data is on. Wi-Fi
        // is used only when the user is authenticated, data is off and a SIM is present. Otherwise
        // the request keeps only the builder's defaults.
        if (!VVM.isUserAuthenticated() || Utility.isMobileDataEnabled(context)) {
            Log.d(TAG, "VVM connectivity started : MMS");
            requestBuilder.addCapability(NetworkCapabilities.NET_CAPABILITY_MMS);
            requestBuilder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
            mMobileData = true;
        } else if (!Utility.isSimCardNotAvailable(context)) {
            // Only allow using Wifi if VVM is set up for the user and there is a SIM card in the phone
            Log.d(TAG, "VVM connectivity started : Wifi");
            requestBuilder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            requestBuilder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        }

        // The callback is made only once, so it keeps the context from its first call until
        // endMmsConnectivity clears it. Until then it stays registered with its request.
        boolean registered = mNetworkCallback != null;
        if (mNetworkCallback == null) {
            mNetworkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    super.onAvailable(network);
                    Log.d(TAG, "VVM connectivity started");
                    mAPNState = NetworkInfo.State.CONNECTED;
                    // Binding routes all of this process's network traffic over the new network.
                    mConnMgr.bindProcessToNetwork(network);
                }

                @Override
                public void onLost(Network network) {
                    super.onLost(network);
                    Log.d(TAG, "VVM connectivity lost");
                    mAPNState = NetworkInfo.State.DISCONNECTED;
                    // A lost network ends the connection only if the cellular branch was used and
                    // mobile data has since been turned off. Otherwise the callback stays
                    // registered so the network can come back.
                    if(!Utility.isMobileDataEnabled(context) && mMobileData) {
                        mMobileData = false;
                        endMmsConnectivity();
                    }
                }
            };
        }
        // The request is rebuilt on every call, even when it is not sent below.
        mNetworkRequest = requestBuilder.build();
        // No new request is made while the state is CONNECTED or the callback is still registered
        // (a lost network comes back through it), so the earlier request stays in force.
        if (mAPNState == NetworkInfo.State.DISCONNECTED && !registered) {
            Log.d(TAG, "VVM connectivity request made");
            mConnMgr.requestNetwork(mNetworkRequest, mNetworkCallback);
        }
    }

    public void endMmsConnectivity() {
        Log.d(TAG,"endMmsConnectivity()");
        if (mConnMgr != null) {
            Log.d(TAG, "VVM connectivity closed - mConnMgr not null");
            // Binding to null returns the process to the default network.
            mConnMgr.bindProcessToNetwork(null);
            mAPNState = NetworkInfo.State.DISCONNECTED;
        }

        if ((mConnMgr != null) && (mNetworkCallback != null)) {
            Log.d(TAG, "VVM connectivity closed - mNetworkCallback not null");
            // Clearing the callback lets the next beginMmsConnectivity build a new callback and
            // send a fresh request.
            mConnMgr.unregisterNetworkCallback(mNetworkCallback);
            mNetworkCallback = null;
        }
    }

}
