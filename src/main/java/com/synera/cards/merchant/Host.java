package com.synera.cards.merchant;

/**
 * Server roots. Not final: AnalyticsApplication replaces them at start with the URLs stored by the
 * debug screen. The defaults point at the stand-in server on this machine.
 */
public class Host {
    public static String SERVER_URL = "http://localhost:8765/";
    public static String SERVER_SYNERA_URL = "http://localhost:8765/";
}
