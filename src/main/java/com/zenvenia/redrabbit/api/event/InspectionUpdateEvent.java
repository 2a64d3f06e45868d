/*
 * Bus event carrying the inspection that changed, for screens to redisplay.
 */
package com.zenvenia.redrabbit.api.event;

import com.zenvenia.redrabbit.model.Inspection;

/**
 * Posted on the bus when an inspection has changed and its screens should show the new one.
 */
public class InspectionUpdateEvent {
    private final Inspection inspection;

    public InspectionUpdateEvent(Inspection inspection) {
        this.inspection = inspection;
    }

    public Inspection getInspection() {
        return inspection;
    }
}
