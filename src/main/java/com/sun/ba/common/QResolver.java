package com.sun.ba.common;

/**
 * Resolves the names found in a configuration.
 */
public interface QResolver {

    /** Dotted address to 4 bytes; null if the text is not an address. */
    public byte[] performResolveAddress(String name);

    /** Host name to its 4-byte address; null if unknown. */
    public byte[] performResolveHost(String name);

    /** Network name to its 4-byte network address; null if unknown. */
    public byte[] performResolveNetwork(String name);

    /** Protocol name to its number. */
    public byte performResolveProtocol(String name) throws IllegalArgumentException;

    /** Service name to its port; -1 if unknown. */
    public int performResolveService(String name);
}
