package com.calranor.orion.privacycore.network;

/**
 * The shared privacy request events; Java requests report 0 for the request id and address.
 */
public interface NetworkRequestEvents extends com.calranor.privacycore.NetworkRequestEvents {
}
