/*
 * Adds nothing to MessageList, so it shows the same drawer screen.
 */
package com.dratevan.liximail.activity;

public class Search extends MessageList {
}
