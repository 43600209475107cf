// Stand-in for the Epson ePOS SDK's com.epson.epos2.cat.DirectIOCommandReplyListener: only what the app's listener peers use.
package com.epson.epos2.cat;

public interface DirectIOCommandReplyListener {
    void onCatDirectIOCommandReply(Cat cat, int code, int command, int data, String string, int sequence, int service, DirectIOResult result);
}
