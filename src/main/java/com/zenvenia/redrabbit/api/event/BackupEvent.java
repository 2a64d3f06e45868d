/*
 * Bus event carrying a backup's outcome message, success flag, and a code that tells which kind of
 * backup finished.
 */
package com.zenvenia.redrabbit.api.event;

/**
 * Posted on the bus when a CSV copy or a database backup ends; code tells which backup it was.
 */
public class BackupEvent {
    private final String message;
    private final boolean success;
    private final int code;

    public BackupEvent(String message, boolean success) {
        // Leaving the code out gives code 1.
        this(message, success, 1);
    }

    public BackupEvent(String message, boolean success, int code) {
        this.message = message;
        this.success = success;
        this.code = code;
    }
}
