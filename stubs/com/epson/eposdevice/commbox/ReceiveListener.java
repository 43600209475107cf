// Stand-in for the Epson ePOS SDK's com.epson.eposdevice.commbox.ReceiveListener: only what the app's listener peers use.
package com.epson.eposdevice.commbox;

public interface ReceiveListener {
    void onCommBoxReceive(String deviceId, String senderId, String receiverId, String message);
}
