/*
 * Thrown by MailConnector.connect when the server rejects the login.
 */
package com.dratevan.liximail.mail;

public class AuthenticationFailedException extends MessagingException {

    public AuthenticationFailedException(String message) {
        super(message);
    }
}
