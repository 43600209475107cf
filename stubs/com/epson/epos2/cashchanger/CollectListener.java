// Stand-in for the Epson ePOS SDK's com.epson.epos2.cashchanger.CollectListener: only what the app's listener peers use.
package com.epson.epos2.cashchanger;

public interface CollectListener {
    void onCChangerCollect(CashChanger changer, int code);
}
