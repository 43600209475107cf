// Stand-in for the Epson ePOS SDK's com.epson.epos2.cat.Cat: only what the app's listener peers use.
package com.epson.epos2.cat;

/**
 * Empty here. The SDK's Cat has members.
 */
public class Cat {}
