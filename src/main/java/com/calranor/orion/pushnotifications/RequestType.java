/*
 * HTTP method each Houston request class sends with.
 */
package com.calranor.orion.pushnotifications;

public enum RequestType
{
    GET,
    POST
}
