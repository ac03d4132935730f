/*
 * Callbacks through which SocketConnection reports connecting, each received line and
 * disconnecting.
 */
package com.brileno.netplaymobile;

public interface SocketListener
{
    void onConnected();
    void onDisconnected(Exception e);
    void onReceive(String data);
}
