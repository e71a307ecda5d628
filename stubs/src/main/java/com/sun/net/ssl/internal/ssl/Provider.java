/*
 * Stand-in for the JDK 8 class com.sun.net.ssl.internal.ssl.Provider, the legacy name of the
 * SunJSSE provider, which JDK 17 no longer has. It holds only the constructor that 001_file and
 * 003_file call. Its name is SunJSSE, so Security.addProvider(new Provider()) leaves the SunJSSE
 * that the JDK has installed in place, as JDK 8 did.
 */
package com.sun.net.ssl.internal.ssl;

public final class Provider extends java.security.Provider {
    private static final long serialVersionUID = 1L;

    public Provider() {
        super("SunJSSE", System.getProperty("java.specification.version"), "Stand-in for the JDK 8 SunJSSE provider class");
    }
}
