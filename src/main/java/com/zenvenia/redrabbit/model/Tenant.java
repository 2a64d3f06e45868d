/*
 * Carries one tenant's contact details. Gson fills the fields from the capitalised JSON keys in
 * the SerializedName annotations, and the Parcelable methods let a tenant pass between Android
 * components. writeToParcel and the Parcel constructor must use the same field order, because a
 * parcel is read back by position. getFullName joins the name parts for display.
 */
package com.zenvenia.redrabbit.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class Tenant implements Parcelable {

  @SerializedName("TenantID")
  private long tenantId;

  @SerializedName("Mobile")
  private String mobile;

  @SerializedName("Email")
  private String email;

  @SerializedName("FirstName")
  private String firstName;

  @SerializedName("LastName")
  private String lastName;

  @SerializedName("Status")
  private String status;

  /**
   * Needed for Gson and for building an empty tenant. status has no setter, so only JSON or a
   * parcel can set it.
   */
  public Tenant() {
  }

  /**
   * Getter: getEmail
   */
  public String getEmail() {
    return email;
  }

  /**
   * Getter: getFirstName
   */
  public String getFirstName() {
    return firstName;
  }

  /**
   * Joins the names and skips any null part; trim removes the trailing space when only the first
   * name is set. Example: first "Ann" with a null last name gives "Ann"; both null give an empty
   * string.
   */
  public String getFullName() {
    String fullName = "";
    if (firstName != null) {
      fullName = firstName + " ";
    }

    if (lastName != null) {
      fullName += lastName;
    }

    return fullName.trim();
  }

  /**
   * Getter: getLastName
   */
  public String getLastName() {
    return lastName;
  }

  /**
   * Getter: getMobile
   */
  public String getMobile() {
    return mobile;
  }

  /**
   * Getter: getStatus
   */
  public String getStatus() {
    return status;
  }

  /**
   * Getter: getTenantId
   */
  public long getTenantId() {
    return tenantId;
  }

  /**
   * Setter: setEmail
   */
  public void setEmail(String email) {
    this.email = email;
  }

  /**
   * Setter: setFirstName
   */
  public void setFirstName(String firstName) {
    this.firstName = firstName;
  }

  /**
   * Setter: setLastName
   */
  public void setLastName(String lastName) {
    this.lastName = lastName;
  }

  /**
   * Setter: setMobile
   */
  public void setMobile(String mobile) {
    this.mobile = mobile;
  }

  /**
   * Setter: setTenantId
   */
  public void setTenantId(long tenantId) {
    this.tenantId = tenantId;
  }

  /**
   * Returns 0 because the parcel holds no file descriptors.
   */
  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // This order is the parcel layout: the long id, then mobile, email, first name, last name and
    // status.
    dest.writeLong(this.tenantId);
    dest.writeString(this.mobile);
    dest.writeString(this.email);
    dest.writeString(this.firstName);
    dest.writeString(this.lastName);
    dest.writeString(this.status);
  }

  /**
   * Reads in exactly the order writeToParcel wrote. Swapping two string reads would put values in
   * the wrong fields without any error.
   */
  protected Tenant(Parcel in) {
    this.tenantId = in.readLong();
    this.mobile = in.readString();
    this.email = in.readString();
    this.firstName = in.readString();
    this.lastName = in.readString();
    this.status = in.readString();
  }

  /**
   * Android looks up this static field by name to rebuild tenants and tenant arrays from a parcel.
   */
  public static final Parcelable.Creator<Tenant> CREATOR = new Parcelable.Creator<Tenant>() {
    @Override
    public Tenant createFromParcel(Parcel source) {
      return new Tenant(source);
    }

    @Override
    public Tenant[] newArray(int size) {
      return new Tenant[size];
    }
  };
}
