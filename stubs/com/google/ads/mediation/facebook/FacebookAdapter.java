package com.google.ads.mediation.facebook;

/**
 * Stand-in for the Facebook mediation adapter: only its class is named, as the key of its network
 * extras.
 */
public class FacebookAdapter {
}
