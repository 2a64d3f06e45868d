/*
 * Bus event reporting an inspection refresh result as a numeric status with a message.
 */
package com.zenvenia.redrabbit.api.event;

/**
 * Posted by UpdateDataService: status 23 when the inspection was refreshed, 24 when it failed.
 */
public class UpdateProgressEvent {
    private final int status;
    private final String message;

    public UpdateProgressEvent(int status, String message) {
        this.status = status;
        this.message = message;
    }

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }
}
