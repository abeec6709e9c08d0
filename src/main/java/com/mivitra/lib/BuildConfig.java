package com.mivitra.lib;

/** Build settings of the library. */
public final class BuildConfig {
    public static final boolean SOCKET_V2 = false;
}
