// Stand-in for Play Billing Library 8, whose store can't be reached here.
package com.android.billingclient.api;

/**
 * Keeps only a code; the library's result also carries a debug message.
 */
public final class BillingResult {
    private final int code;

    public BillingResult(int code) { this.code = code; }
    public int getResponseCode() { return code; }
}
