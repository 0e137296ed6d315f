package com.google.android.vending.licensing;

/**
 * Stand-in for the licensing library's obfuscator type.
 */
public interface Obfuscator {
}
