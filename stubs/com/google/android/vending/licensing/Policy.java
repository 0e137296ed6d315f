/*
 * Unlike the library's Policy, this one has no RETRY code and no allowAccess or
 * processServerResponse methods.
 */
package com.google.android.vending.licensing;

/**
 * Stand-in for the licensing library's policy type and its reason codes.
 */
public interface Policy {
    int LICENSED = 0x0100;
    int NOT_LICENSED = 0x0231;
}
