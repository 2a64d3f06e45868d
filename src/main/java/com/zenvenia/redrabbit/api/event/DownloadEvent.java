/*
 * Bus event reporting a download's outcome, carrying either a message or the affected inspection.
 */
package com.zenvenia.redrabbit.api.event;

import com.zenvenia.redrabbit.model.Inspection;

/**
 * Posted on the bus by the download services. Status is "Success", "No Data" or "Failed"; type
 * names what was downloaded ("Inspection", "ChecklistDefaults", "Image").
 */
public class DownloadEvent {
    /**
     * Set only by the message constructor; the inspection constructor leaves it null.
     */
    private String message;
    /**
     * Set only by the inspection constructor; the message constructor leaves it null.
     */
    private Inspection inspection;
    private final String status;
    private final String type;

    public DownloadEvent(String message, String status, String type) {
        this.message = message;
        this.status = status;
        this.type = type;
    }

    public DownloadEvent(Inspection inspection, String status, String type) {
        this.inspection = inspection;
        this.status = status;
        this.type = type;
    }

    public String getMessage() {
        return message;
    }

    public Inspection getInspection() {
        return inspection;
    }

    public String getStatus() {
        return status;
    }

    public String getType() {
        return type;
    }
}
