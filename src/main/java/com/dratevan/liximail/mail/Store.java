package com.dratevan.liximail.mail;

/**
 * An incoming mail server (IMAP, POP3, WebDAV) of an account.
 */
public abstract class Store {
}
