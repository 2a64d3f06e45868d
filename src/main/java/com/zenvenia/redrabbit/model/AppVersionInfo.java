/*
 * Gson-mapped app version check reply: holds the latest version and its message, and reports
 * company migration as true only when the status equals "Migrated", ignoring case.
 */
package com.zenvenia.redrabbit.model;

import com.google.gson.annotations.SerializedName;

public class AppVersionInfo {

    @SerializedName("LatestAppVersion")
    String latestAppVersion;

    @SerializedName("LatestAppMessage")
    String latestAppMessage;

    public String getLatestAppReleaseMessage() {
        return latestAppMessage;
    }

    public String getLatestAppVersion() {
        return latestAppVersion;
    }

    @SerializedName("CompanyMigrationStatus")
    String companyMigrationStatus;

    public boolean isMigrated() {
        // Calling equalsIgnoreCase on the literal makes a missing status give false.
        return ("Migrated".equalsIgnoreCase(companyMigrationStatus));
    }

}
