package com.fenvitix.api.push;

/** A local notification the game asks for; the Firebase channel answers these as unsupported. */
public class INTLLocalNotification {
}
