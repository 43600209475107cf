// Stand-in for the Epson ePOS SDK's com.epson.epos2.cashchanger.CashCountListener: only what the app's listener peers use.
package com.epson.epos2.cashchanger;

public interface CashCountListener {
    void onCChangerCashCount(CashChanger changer, int code, java.util.Map data);
}
