/*
 * Names the property table and its columns. InspectionDataSource uses them to look a property up
 * by property_uuid and to read each column by name when building a Property. The address, the
 * landlord's contact details and the created, updated and synced timestamps all live in this one
 * table.
 */
package com.zenvenia.redrabbit.database;

public abstract class PropertyDataContract {
    public static final String TABLE_NAME = "property";
    /**
     * This is the lookup key for getProperty and the filter for the update in
     * insertOrUpdateProperty.
     */
    public static final String PROPERTY_UUID = "property_uuid";
    public static final String INSPECTOR_UUID = "inspector_uuid";
    public static final String SOURCE = "source";
    public static final String PROPERTY_REFERENCE = "property_reference";
    public static final String ADDRESS_LINE_1 = "address_line_1";
    public static final String ADDRESS_LINE_2 = "address_line_2";
    public static final String ADDRESS_LINE_3 = "address_line_3";
    public static final String ADDRESS_CITY = "city";
    public static final String ADDRESS_PROVINCE = "province";
    public static final String ADDRESS_POSTAL_CODE = "postal_code";
    public static final String ADDRESS_COUNTRY = "country";
    public static final String LANDLORD_FIRST_NAME = "landlord_first_name";
    public static final String LANDLORD_LAST_NAME = "landlord_last_name";
    public static final String LANDLORD_EMAIL = "landlord_email";
    public static final String LANDLORD_MOBILE = "landlord_mobile";
    public static final String SYNCED_ON = "synced_on";
    public static final String CREATED_ON = "created_on";
    public static final String UPDATED_ON = "updated_on";
}
