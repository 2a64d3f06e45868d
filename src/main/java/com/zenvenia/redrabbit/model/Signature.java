/*
 * Holds one signature captured for an inspection: who signed, their group, the signature data and
 * a signedOn time, keyed by a random UUID. The no-argument constructor creates that UUID and the
 * setters fill in the rest. The seven-argument constructor rebuilds an instance from stored values
 * and keeps the given UUID. getContentValues turns all seven fields into a ContentValues row with
 * snake_case keys.
 */
package com.zenvenia.redrabbit.model;

import android.content.ContentValues;

import java.util.UUID;

public class Signature {

  /**
   * Labels for the signatory group. setSignatoryGroup accepts any string, so nothing limits the
   * field to these four values.
   */
  public static final String TENANT = "Tenant";
  public static final String LANDLORD = "Landlord";
  public static final String AGENT = "Agent";
  public static final String OTHER = "Other";

  private String signatureUUID;
  private String inspectionUUID;
  private String inspectorUUID;
  private String signatoryName;
  private String signatoryGroup;
  private String signature;
  private long signedOn;

  /**
   * Each new instance gets a fresh random UUID. The other strings start as null and signedOn
   * starts at 0.
   */
  public Signature() {
    signatureUUID = UUID.randomUUID().toString();
  }

  /**
   * Getter: getContentValues
   */
  public ContentValues getContentValues() {

    // Puts every field under its own key, including inspector_uuid, which has no getter here. Null
    // fields are still put, as null values, not left out.
    ContentValues values = new ContentValues();

    values.put("signature_uuid", signatureUUID);
    values.put("inspection_uuid", inspectionUUID);
    values.put("inspector_uuid", inspectorUUID);
    values.put("signatory_name", signatoryName);
    values.put("signatory_group", signatoryGroup);
    values.put("signature", signature);
    values.put("signed_on", signedOn);

    return values;
  }

  /**
   * Getter: getInspectionUUID
   */
  public String getInspectionUUID() {
    return inspectionUUID;
  }


  /**
   * Getter: getSignatoryGroup
   */
  public String getSignatoryGroup() {
    return signatoryGroup;
  }


  /**
   * Getter: getSignatoryName
   */
  public String getSignatoryName() {
    return signatoryName;
  }

  /**
   * Getter: getSignature
   */
  public String getSignature() {
    return signature;
  }

  /**
   * Getter: getSignatureUUID
   */
  public String getSignatureUUID() {
    return signatureUUID;
  }

  /**
   * Getter: getSignedOn
   */
  public long getSignedOn() {
    return signedOn;
  }

  /**
   * Setter: setInspectionUUID
   */
  public void setInspectionUUID(String inspectionUUID) {
    this.inspectionUUID = inspectionUUID;
  }

  public void setInspectorUUID(String inspectorUUID) {
    this.inspectorUUID = inspectorUUID;
  }

  /**
   * Setter: setSignatoryGroup
   */
  public void setSignatoryGroup(String signatoryGroup) {
    this.signatoryGroup = signatoryGroup;
  }

  /**
   * Setter: setSignatoryName
   */
  public void setSignatoryName(String signatoryName) {
    this.signatoryName = signatoryName;
  }

  /**
   * Setter: setSignature
   */
  public void setSignature(String signature) {
    this.signature = signature;
  }

  /**
   * Setter: setSignedOn
   */
  public void setSignedOn(long signedOn) {
    this.signedOn = signedOn;
  }

  /**
   * The signature field itself is left out of this text; the other six fields are included.
   */
  @Override
  public String toString() {
    return "Signature{" +
      "signatureUUID='" + signatureUUID + '\'' +
      ", inspectionUUID='" + inspectionUUID + '\'' +
      ", inspectorUUID='" + inspectorUUID + '\'' +
      ", signatoryName='" + signatoryName + '\'' +
      ", signatoryGroup='" + signatoryGroup + '\'' +
      ", signedOn=" + signedOn +
      '}';
  }

  /**
   * Used to rebuild a stored signature. Unlike the no-argument constructor it keeps the given
   * signatureUUID, so saving the object again writes the same key.
   */
  public Signature(String signatureUUID, String inspectionUUID, String inspectorUUID, String signatoryName, String signatoryGroup, String signature, long signedOn) {
    this.signatureUUID = signatureUUID;
    this.inspectionUUID = inspectionUUID;
    this.inspectorUUID = inspectorUUID;
    this.signatoryName = signatoryName;
    this.signatoryGroup = signatoryGroup;
    this.signature = signature;
    this.signedOn = signedOn;
  }
}
