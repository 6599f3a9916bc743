/*
 * Kinds of network connection: Wi-Fi, mobile data, or another kind.
 */
package com.dratevan.liximail.mail;

public enum NetworkType {
    WIFI,
    MOBILE,
    OTHER
}
