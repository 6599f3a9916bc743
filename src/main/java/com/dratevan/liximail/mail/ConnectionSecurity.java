/*
 * How a server connection is protected: none, a STARTTLS upgrade, or TLS from the start.
 */
package com.dratevan.liximail.mail;

public enum ConnectionSecurity {
    NONE,
    STARTTLS_REQUIRED,
    SSL_TLS_REQUIRED
}
