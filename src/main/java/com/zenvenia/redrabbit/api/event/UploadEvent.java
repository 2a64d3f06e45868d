/*
 * Bus event for an inspection upload's progress or outcome, with an optional stored upload record
 * attached after construction.
 */
package com.zenvenia.redrabbit.api.event;

import com.zenvenia.redrabbit.model.Inspection;

/**
 * Posted on the bus while an inspection uploads. Status is "InProgress", "Completed" or "Failed";
 * InProgress events carry the stored upload record.
 */
public class UploadEvent {
    private final Inspection inspection;
    private final String message;
    private final String status;
    private final String type;
    /**
     * Stays null until setUploadContract is called.
     */
    private UploadContract uploadContract;

    public UploadEvent(Inspection inspection, String message, String status, String type) {
        this.inspection = inspection;
        this.message = message;
        this.status = status;
        this.type = type;
    }

    public boolean isStatus(String status) {
        // Compares without regard to case. The argument must not be null; a null stored status
        // just gives false.
        return status.equalsIgnoreCase(this.status);
    }

    public Inspection getInspection() {
        return inspection;
    }

    public String getMessage() {
        return message;
    }

    public String getStatus() {
        return status;
    }

    public String getType() {
        return type;
    }

    public UploadContract getUploadContract() {
        return uploadContract;
    }

    public void setUploadContract(UploadContract uploadContract) {
        this.uploadContract = uploadContract;
    }
}
