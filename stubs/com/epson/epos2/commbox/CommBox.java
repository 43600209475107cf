// Stand-in for the Epson ePOS SDK's com.epson.epos2.commbox.CommBox: only what the app's listener peers use.
package com.epson.epos2.commbox;

/**
 * Empty here. The SDK's CommBox has members.
 */
public class CommBox {}
