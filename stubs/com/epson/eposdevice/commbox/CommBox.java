// Stand-in for the Epson ePOS SDK's com.epson.eposdevice.commbox.CommBox: only what the app's listener peers use.
package com.epson.eposdevice.commbox;

public class CommBox {}
