// Stand-in for the Epson ePOS SDK's com.epson.eposdevice.commbox.GetCommHistoryListener: only what the app's listener peers use.
package com.epson.eposdevice.commbox;

public interface GetCommHistoryListener {
    void onGetCommHistory(String deviceId, int code, java.util.ArrayList history, int sequence);
}
