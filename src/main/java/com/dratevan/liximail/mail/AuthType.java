/*
 * How a server login authenticates: a password (PLAIN) or an OAuth2 token (XOAUTH2).
 */
package com.dratevan.liximail.mail;

public enum AuthType {
    PLAIN,
    XOAUTH2
}
