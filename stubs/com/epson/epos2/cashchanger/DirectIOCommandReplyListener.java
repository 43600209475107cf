// Stand-in for the Epson ePOS SDK's com.epson.epos2.cashchanger.DirectIOCommandReplyListener: only what the app's listener peers use.
package com.epson.epos2.cashchanger;

public interface DirectIOCommandReplyListener {
    void onCChangerDirectIOCommandReply(CashChanger changer, int code, int command, int data, String string);
}
