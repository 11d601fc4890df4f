/*
 * Holds static key strings; the speech player passes appKey when creating its control.
 */
package com.zalvavex.phone.treadmill.tts;

public class Config {

    public static final String appKey = "_appKey_";
    public static final String secret = "_secret_";

}
