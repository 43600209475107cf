// Stand-in for the Epson ePOS SDK's com.epson.epos2.commbox.ReceiveListener: only what the app's listener peers use.
package com.epson.epos2.commbox;

public interface ReceiveListener {
    void onCommBoxReceive(CommBox commBox, String senderId, String receiverId, String message);
}
