/*
 * Constants for the app's custom permission names, each prefixed with the app package, covering
 * reading and deleting messages, reading attachments and remote control.
 */
package com.dratevan.liximail;

public final class Manifest {
    /**
     * Callers refer to these strings as Manifest.permission.READ_MESSAGES and so on.
     */
    public static final class permission {
        public static final String READ_MESSAGES  = "com.dratevan.liximail.permission.READ_MESSAGES";
        public static final String DELETE_MESSAGES  = "com.dratevan.liximail.permission.DELETE_MESSAGES";
        public static final String READ_ATTACHMENT  = "com.dratevan.liximail.permission.READ_ATTACHMENT";
        public static final String REMOTE_CONTROL = "com.dratevan.liximail.permission.REMOTE_CONTROL";
    }
}
