// Stand-in for the Epson ePOS SDK's com.epson.epos2.cashchanger.DepositListener: only what the app's listener peers use.
package com.epson.epos2.cashchanger;

public interface DepositListener {
    void onCChangerDeposit(CashChanger changer, int code, int status, int amount, java.util.Map data);
}
