/*
 * Holds an inspector record that Gson fills from the JSON keys named in each annotation. The class
 * has only getters, so its values come from deserialisation alone. isValid accepts the record only
 * when both the ID and the UUID are filled.
 */
package com.zenvenia.redrabbit.model;

import com.google.gson.annotations.SerializedName;

public class Inspector {
    @SerializedName("InspectorID")
    private String inspectorID;

    @SerializedName("InspectorUUID")
    private String inspectorUUID;

    @SerializedName("Name")
    private String inspectorName;

    @SerializedName("AuthenticationToken")
    private String authenticationToken;

    @SerializedName("DefaultSignatureDeclaration")
    private String defaultSignatureDeclaration;

    @SerializedName("InspectionTypes")
    private String inspectionTypes;

    @SerializedName("CompanyID")
    private long companyID;

    @SerializedName("CompanyName")
    private String companyName;

    /**
     * Treats null, empty and the literal text null in any case as not filled, so "NULL" fails the
     * check.
     */
    private boolean isFilled(String stringToCheck) {
        return stringToCheck != null && !stringToCheck.isEmpty() && !"null".equalsIgnoreCase(stringToCheck);
    }

    public String getAuthenticationToken() {
        return authenticationToken;
    }

    public long getCompanyID() {
        return companyID;
    }

    public String getCompanyName() {
        return companyName;
    }

    /**
     * Never returns null; a missing declaration becomes an empty string.
     */
    public String getDefaultSignatureDeclaration() {
        return (defaultSignatureDeclaration == null) ? "" : defaultSignatureDeclaration;
    }

    public String getInspectionTypes() {
        return inspectionTypes;
    }

    public String getInspectorID() {
        return inspectorID;
    }

    public String getInspectorName() {
        return inspectorName;
    }

    public String getInspectorUUID() {
        return inspectorUUID;
    }

    public boolean isValid() {
        return isFilled(inspectorID) && isFilled(inspectorUUID);
    }
}
