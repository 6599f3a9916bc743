/*
 * Serializable per-account counters: size starts at -1, both message counts at zero, and
 * availability at true until set otherwise.
 */
package com.dratevan.liximail;

import java.io.Serializable;

public class AccountStats implements Serializable {
    private static final long serialVersionUID = -5706839923710842234L;
    public long size = -1;
    public int unreadMessageCount = 0;
    public int flaggedMessageCount = 0;
    public boolean available = true;
}
