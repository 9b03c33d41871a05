/*
 * Declares an empty abstract class with no fields or methods, so it carries no behavior.
 */
package com.evrivel.mobile.eossdk;

public abstract class EOSSdkMarkerBaseH
{
}
