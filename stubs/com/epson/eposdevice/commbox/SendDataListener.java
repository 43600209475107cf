// Stand-in for the Epson ePOS SDK's com.epson.eposdevice.commbox.SendDataListener: only what the app's listener peers use.
package com.epson.eposdevice.commbox;

public interface SendDataListener {
    void onCommBoxSendData(String deviceId, int code, int count, int sequence);
}
