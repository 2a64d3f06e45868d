/*
 * Names the signature table and its columns. InspectionDataSource deletes signature rows by
 * inspection and compares signed_on when checking for later changes.
 */
package com.zenvenia.redrabbit.database;

public abstract class SignatureDataContract {
    public static final String TABLE_NAME = "signature";

    public static final String SIGNATURE_UUID = "signature_uuid";
    public static final String INSPECTION_UUID = "inspection_uuid";
    public static final String INSPECTOR_UUID = "inspector_uuid";
    public static final String SIGNATORY_NAME = "signatory_name";
    public static final String SIGNATORY_GROUP = "signatory_group";
    public static final String SIGNATURE = "signature";
    public static final String SIGNED_ON = "signed_on";

    /**
     * Package-private list of all seven column names.
     */
    static final String[] columns = new String[] {
            SIGNATURE_UUID,
            INSPECTION_UUID,
            INSPECTOR_UUID,
            SIGNATORY_NAME,
            SIGNATORY_GROUP,
            SIGNATURE,
            SIGNED_ON
    };
}
