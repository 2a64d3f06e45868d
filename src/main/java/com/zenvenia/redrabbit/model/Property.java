/*
 * Holds one property with its address, landlord and tenant details. A Property comes from Gson
 * JSON, from the all-fields constructor, or is created new on the device. The no-argument
 * constructor assigns a random UUID and the creation time, and source defaults to App, which
 * isCreatedOnApp checks. getContentValues maps fields to local table columns, while writeToParcel
 * and the Parcel constructor move the object, tenants included, between Android components.
 * Display getters fill gaps: getPropertyReference falls back to the first address line or a
 * generated reference, and getLandlordFullName joins first and last names when no full name is
 * set.
 */
package com.zenvenia.redrabbit.model;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.zenvenia.redrabbit.utils.StringUtils;

import java.util.List;
import java.util.UUID;

public class Property implements Parcelable {
    /**
     * isCreatedOnApp returns true only when source equals SOURCE_APP exactly, with case counted.
     */
    public static final String SOURCE_APP = "App";
    public static final String SOURCE_SERVER = "Server";
    public static final String PROPERTY_BUNDLE = "Property";

    @SerializedName("PropertyUUID")
    private String propertyUUID;

    /**
     * createdBy has no SerializedName, and getContentValues stores it in the inspector_uuid
     * column.
     */
    private String createdBy;
    /**
     * source starts as App unless a constructor assigns it. The all-fields and Parcel constructors
     * overwrite it with whatever they receive, null included.
     */
    private String source = SOURCE_APP;

    @SerializedName("PropertyName")
    private String propertyReference;

    @SerializedName("AddressLine1")
    private String addressLine1;

    @SerializedName("AddressLine2")
    private String addressLine2;

    @SerializedName("AddressLine3")
    private String addressLine3;

    @SerializedName("AddressCity")
    private String addressCity;

    @SerializedName("AddressProvince")
    private String addressProvince;

    @SerializedName("AddressPostalCode")
    private String addressPostalCode;

    @SerializedName("AddressCountry")
    private String addressCountry;

    @SerializedName("LandlordFullName")
    private String landlordFullName;

    @SerializedName("LandlordFirstName")
    private String landlordFirstName;

    @SerializedName("LandlordLastName")
    private String landlordLastName;

    @SerializedName("LandlordEmail")
    private String landlordEmail;

    @SerializedName("LandlordMobile")
    private String landlordMobile;

    /**
     * The tenants list comes from JSON and travels in the Parcel, but getContentValues does not
     * include it.
     */
    @SerializedName("TenantRecord_APIs")
    private List<Tenant> tenants;

    /**
     * currentTenant is set only by setCurrentTenant or the Parcel constructor, and
     * getContentValues leaves it out.
     */
    private Tenant currentTenant;

    private long createdOn;
    private long updatedOn;
    private long syncedOn;

    /**
     * Assigns a new random UUID and the current time in milliseconds as createdOn. updatedOn and
     * syncedOn stay 0.
     */
    public Property() {
        this.propertyUUID = UUID.randomUUID().toString();
        this.createdOn = System.currentTimeMillis();
    }

    /**
     * Joins entries with a comma and a space, skipping null and empty ones. The separator is added
     * only when the builder already has text, so there is never a leading or trailing comma. For
     * example, {"1 Main Rd", null, "", "Springfield", "North"} gives "1 Main Rd, Springfield,
     * North", and an array of only empty entries gives an empty string.
     */
    private String joinNonEmpty(String[] fieldsToJoin) {
        StringBuilder sb = new StringBuilder();

        for (String fieldToJoin : fieldsToJoin) {
            if (fieldToJoin != null && !fieldToJoin.isEmpty()) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }

                sb.append(fieldToJoin);
            }
        }

        return sb.toString();
    }

    public String getAddressCity() {
        return addressCity;
    }

    /**
     * Returns a fixed country string whatever addressCountry holds. The field itself is still
     * written by getContentValues and the Parcel.
     */
    public String getAddressCountry() {
        return "South Africa";
    }

    public String getAddressLine1() {
        return addressLine1;
    }

    public String getAddressLine2() {
        return addressLine2;
    }

    public String getAddressLine3() {
        return addressLine3;
    }

    public String getAddressPostalCode() {
        return addressPostalCode;
    }

    public String getAddressProvince() {
        return addressProvince;
    }

    /**
     * Column names differ from field names in places: createdBy goes to inspector_uuid. The raw
     * propertyReference is stored, not the getPropertyReference fallback. landlordFullName,
     * tenants and currentTenant are not included.
     */
    public ContentValues getContentValues() {
        ContentValues contentValues = new ContentValues();
        contentValues.put("property_uuid", propertyUUID);
        contentValues.put("inspector_uuid", createdBy);
        contentValues.put("source", source);
        contentValues.put("property_reference", propertyReference);
        contentValues.put("address_line_1", addressLine1);
        contentValues.put("address_line_2", addressLine2);
        contentValues.put("address_line_3", addressLine3);
        contentValues.put("city", addressCity);
        contentValues.put("province", addressProvince);
        contentValues.put("postal_code", addressPostalCode);
        contentValues.put("country", addressCountry);
        contentValues.put("landlord_first_name", landlordFirstName);
        contentValues.put("landlord_last_name", landlordLastName);
        contentValues.put("landlord_email", landlordEmail);
        contentValues.put("landlord_mobile", landlordMobile);
        contentValues.put("synced_on", syncedOn);
        contentValues.put("updated_on", updatedOn);
        contentValues.put("created_on", createdOn);

        return contentValues;
    }

    public Tenant getCurrentTenant() {
        return currentTenant;
    }

    /**
     * Postal code and country are left out, and joinNonEmpty skips null or empty parts.
     */
    public String getFullAddress() {
        String[] fullAddress = new String[] {addressLine1, addressLine2, addressLine3, addressCity, addressProvince};
        return joinNonEmpty(fullAddress);
    }

    public String getLandlordEmail() {
        return landlordEmail;
    }

    public String getLandlordFirstName() {
        return landlordFirstName;
    }

    /**
     * A non-null landlordFullName wins even when it is empty. Otherwise the result is first name,
     * a space, then last name, trimmed. For example, first Ann with last null gives "Ann", and
     * both null give an empty string.
     */
    public String getLandlordFullName() {
        //Check if we have a full name
        if (landlordFullName != null) {
            return landlordFullName;
        }

        //If not join the given and last name
        String fullName = "";

        if (landlordFirstName != null) {
            fullName = fullName + landlordFirstName + " ";
        }

        if (landlordLastName != null) {
            fullName = fullName + landlordLastName;
        }

        return fullName.trim();
    }

    public String getLandlordLastName() {
        return landlordLastName;
    }

    public String getLandlordMobile() {
        return landlordMobile;
    }

    /**
     * Falls back to getReference when the stored reference is null or empty. The fallback value is
     * not saved back to the field.
     */
    public String getPropertyReference() {
        return (propertyReference == null || propertyReference.isEmpty()) ? getReference() : propertyReference;
    }

    public String getPropertyUUID() {
        return propertyUUID;
    }

    /**
     * Uses addressLine1 when it is filled, otherwise whatever StringUtils.getRandomReference
     * returns. The result is not stored.
     */
    public String getReference() {
        if (addressLine1 == null || addressLine1.isEmpty()) {
            return StringUtils.getRandomReference();
        } else {
            return addressLine1;
        }
    }

    public List<Tenant> getTenants() {
        return tenants;
    }

    /**
     * Both a null list and an empty list give false.
     */
    public boolean hasTenants() {
        return tenants != null && tenants.size() > 0;
    }

    /**
     * Province, postal code and country are not checked, so an address with only a province counts
     * as empty.
     */
    public boolean isAddressEmpty() {
        return (addressLine1 == null || addressLine1.isEmpty()) &&
                (addressLine2 == null || addressLine2.isEmpty()) &&
                (addressLine3 == null || addressLine3.isEmpty()) &&
                (addressCity == null || addressCity.isEmpty());
    }

    /**
     * landlordFullName is not consulted. Each of the four separate fields counts when it is
     * non-null and non-empty.
     */
    public boolean isAnyLandlordDetailsDefined() {
        return (landlordFirstName != null && !landlordFirstName.isEmpty()) ||
                (landlordLastName != null && !landlordLastName.isEmpty()) ||
                (landlordEmail != null && !landlordEmail.isEmpty()) ||
                (landlordMobile != null && !landlordMobile.isEmpty());
    }

    /**
     * The comparison counts case and tolerates null: a null source, or "app" in another case,
     * returns false.
     */
    public boolean isCreatedOnApp() {
        return Property.SOURCE_APP.equals(this.source);
    }

    public void setAddressCity(String addressCity) {
        this.addressCity = addressCity;
    }

    public void setAddressLine1(String addressLine1) {
        this.addressLine1 = addressLine1;
    }

    public void setAddressLine2(String addressLine2) {
        this.addressLine2 = addressLine2;
    }

    public void setAddressLine3(String addressLine3) {
        this.addressLine3 = addressLine3;
    }

    public void setAddressProvince(String addressProvince) {
        this.addressProvince = addressProvince;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public void setCurrentTenant(Tenant currentTenant) {
        this.currentTenant = currentTenant;
    }

    public void setLandlordEmail(String landlordEmail) {
        this.landlordEmail = landlordEmail;
    }

    public void setLandlordFirstName(String landlordFirstName) {
        this.landlordFirstName = landlordFirstName;
    }

    public void setLandlordLastName(String landlordLastName) {
        this.landlordLastName = landlordLastName;
    }

    public void setLandlordMobile(String landlordMobile) {
        this.landlordMobile = landlordMobile;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setUpdatedOn(long updatedOn) {
        this.updatedOn = updatedOn;
    }

    @Override
    public String toString() {
        return "Property{" +
                "propertyUUID='" + propertyUUID + '\'' +
                ", createdBy='" + createdBy + '\'' +
                ", source='" + source + '\'' +
                ", propertyReference='" + propertyReference + '\'' +
                ", addressLine1='" + addressLine1 + '\'' +
                ", addressLine2='" + addressLine2 + '\'' +
                ", addressLine3='" + addressLine3 + '\'' +
                ", addressCity='" + addressCity + '\'' +
                ", addressProvince='" + addressProvince + '\'' +
                ", addressPostalCode='" + addressPostalCode + '\'' +
                ", addressCountry='" + addressCountry + '\'' +
                ", landlordFirstName='" + landlordFirstName + '\'' +
                ", landlordLastName='" + landlordLastName + '\'' +
                ", landlordEmail='" + landlordEmail + '\'' +
                ", landlordMobile='" + landlordMobile + '\'' +
                ", tenants=" + tenants +
                ", currentTenant=" + currentTenant +
                ", createdOn=" + createdOn +
                ", updatedOn=" + updatedOn +
                ", syncedOn=" + syncedOn +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in Property(Parcel) exactly. writeTypedList
        // and writeParcelable require Tenant to be Parcelable. A null tenants list is written as a
        // marker that createTypedArrayList reads back as null.
        dest.writeString(this.propertyUUID);
        dest.writeString(this.createdBy);
        dest.writeString(this.source);
        dest.writeString(this.propertyReference);
        dest.writeString(this.addressLine1);
        dest.writeString(this.addressLine2);
        dest.writeString(this.addressLine3);
        dest.writeString(this.addressCity);
        dest.writeString(this.addressProvince);
        dest.writeString(this.addressPostalCode);
        dest.writeString(this.addressCountry);
        dest.writeString(this.landlordFullName);
        dest.writeString(this.landlordFirstName);
        dest.writeString(this.landlordLastName);
        dest.writeString(this.landlordEmail);
        dest.writeString(this.landlordMobile);
        dest.writeTypedList(this.tenants);
        dest.writeParcelable(this.currentTenant, flags);
        dest.writeLong(this.createdOn);
        dest.writeLong(this.updatedOn);
        dest.writeLong(this.syncedOn);
    }

    /**
     * Takes every stored value as given, including the UUID, so no new UUID or creation time is
     * generated. landlordFullName, tenants and currentTenant stay null.
     */
    public Property(String propertyUUID, String createdBy, String source, String propertyReference, String addressLine1, String addressLine2, String addressLine3, String addressCity, String addressProvince, String addressPostalCode, String addressCountry, String landlordFirstName, String landlordLastName, String landlordEmail, String landlordMobile, long createdOn, long updatedOn, long syncedOn) {
        this.propertyUUID = propertyUUID;
        this.createdBy = createdBy;
        this.source = source;
        this.propertyReference = propertyReference;
        this.addressLine1 = addressLine1;
        this.addressLine2 = addressLine2;
        this.addressLine3 = addressLine3;
        this.addressCity = addressCity;
        this.addressProvince = addressProvince;
        this.addressPostalCode = addressPostalCode;
        this.addressCountry = addressCountry;
        this.landlordFirstName = landlordFirstName;
        this.landlordLastName = landlordLastName;
        this.landlordEmail = landlordEmail;
        this.landlordMobile = landlordMobile;
        this.createdOn = createdOn;
        this.updatedOn = updatedOn;
        this.syncedOn = syncedOn;
    }

    /**
     * Reads fields in the order writeToParcel wrote them. Tenant.CREATOR rebuilds the tenant list,
     * and Tenant's class loader resolves the current tenant.
     */
    protected Property(Parcel in) {
        this.propertyUUID = in.readString();
        this.createdBy = in.readString();
        this.source = in.readString();
        this.propertyReference = in.readString();
        this.addressLine1 = in.readString();
        this.addressLine2 = in.readString();
        this.addressLine3 = in.readString();
        this.addressCity = in.readString();
        this.addressProvince = in.readString();
        this.addressPostalCode = in.readString();
        this.addressCountry = in.readString();
        this.landlordFullName = in.readString();
        this.landlordFirstName = in.readString();
        this.landlordLastName = in.readString();
        this.landlordEmail = in.readString();
        this.landlordMobile = in.readString();
        this.tenants = in.createTypedArrayList(Tenant.CREATOR);
        this.currentTenant = in.readParcelable(Tenant.class.getClassLoader());
        this.createdOn = in.readLong();
        this.updatedOn = in.readLong();
        this.syncedOn = in.readLong();
    }

    /**
     * Android uses this creator to rebuild single instances and arrays from a Parcel.
     */
    public static final Parcelable.Creator<Property> CREATOR = new Parcelable.Creator<Property>() {
        @Override
        public Property createFromParcel(Parcel source) {
            return new Property(source);
        }

        @Override
        public Property[] newArray(int size) {
            return new Property[size];
        }
    };
}
