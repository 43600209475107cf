// Stand-in for the Epson ePOS SDK's com.epson.epos2.cashchanger.CashChanger: only what the app's listener peers use.
package com.epson.epos2.cashchanger;

/**
 * Empty here. The SDK's CashChanger has members.
 */
public class CashChanger {}
