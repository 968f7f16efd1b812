package com.mobile.auth.gatewayauth;

/**
 * Stand-in for a type of the carrier sign-in SDK (not served here), which the stray class
 * com.mobile.auth.gatewayauth.e.a names in its signatures. Nothing in the app uses either.
 */
public class b_2 {
}
