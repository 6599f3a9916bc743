package com.dratevan.liximail.activity;

import drabevio.DrawerActivity;

/**
 * The main screen: its drawer lists the accounts.
 */
public class MessageList extends DrawerActivity {
}
