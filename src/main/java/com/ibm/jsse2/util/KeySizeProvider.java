package com.ibm.jsse2.util;

/**
 * A key that knows its own size in bits.
 */
public interface KeySizeProvider {

    int getKeySize();
}
