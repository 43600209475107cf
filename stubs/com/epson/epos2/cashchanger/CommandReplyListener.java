// Stand-in for the Epson ePOS SDK's com.epson.epos2.cashchanger.CommandReplyListener: only what the app's listener peers use.
package com.epson.epos2.cashchanger;

public interface CommandReplyListener {
    void onCChangerCommandReply(CashChanger changer, int code, byte[] data);
}
