package com.pelnotec.xinstall.client;

/**
 * The caller's settings for a client, handed in when it is built; the client keeps it for
 * getConfig() and reads none of it itself.
 */
public final class AppConfig {
}
