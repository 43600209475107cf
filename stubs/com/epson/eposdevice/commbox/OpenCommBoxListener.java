// Stand-in for the Epson ePOS SDK's com.epson.eposdevice.commbox.OpenCommBoxListener: only what the app's listener peers use.
package com.epson.eposdevice.commbox;

public interface OpenCommBoxListener {
    void onOpenCommBox(String deviceId, CommBox commBox, int code, int sequence);
}
