/*
 * Declares the portal's HTTP endpoints as a Retrofit interface. Each method returns a Call that
 * the caller runs, and the constants hold the path that each annotation resolves against the
 * client's base URL. Reads send GET query parameters. Most writes send URL-encoded form fields.
 * The inspection upload is multipart, so its signature lists and files travel in the same request.
 * The OAuth method takes a full URL at call time instead of a path constant.
 */
package com.zenvenia.redrabbit.api;

import com.zenvenia.redrabbit.model.AppVersionInfo;
import com.zenvenia.redrabbit.model.Auth;
import com.zenvenia.redrabbit.model.DefaultChecklistSet;
import com.zenvenia.redrabbit.model.DeleteInstruction;
import com.zenvenia.redrabbit.model.Inspection;
import com.zenvenia.redrabbit.model.Inspector;
import com.zenvenia.redrabbit.model.Property;

import java.util.List;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;
import retrofit2.http.Url;

/**
 * A repository of methods that we need to hit on the inspections portal
 * to sync the data with our local DB.
 */
public interface InspectionsService {
    //Logging in validating user
    String VALIDATE_USER_LOGIN     = "V3AppLogin";
    /**
     * These paths are relative. Adding a leading slash would make Retrofit resolve them against
     * the host root instead of the base URL's path, which would move every call that uses the
     * constant.
     */
    String GET_INSPECTOR           = "inspector";
    /**
     * The path names mix V2, V3 and V4 prefixes. Changing one constant moves only the methods
     * annotated with it.
     */
    String GET_INSPECTIONS_FOR_INSPECTOR = "V4GetInspectionsForInspector";
    String GET_INSPECTION          = "V4GetInspectionByID";
    String GET_PROPERTY            = "V4GetPropertyDetails";
    String GET_PROPERTIES          = "V4SearchProperties";
    String GET_DEFAULT_CHECKLIST_SETS = "V3GetDefaultChecklistSets";
    // Creating/Updating new inspection/property and uploading defects
    String POST_INSPECTION         = "V4PostInspection";
    String POST_INSPECTION_AREA     = "V3PostInspectionArea";
    String POST_CHECKLIST_ITEM     = "V3PostChecklistItem";
    String POST_CHECKLIST_ITEM_PHOTO = "V3PostChecklistItemPhoto";
    String POST_STATUS_UPDATE      = "V3PostStatusUpdate";
    String POST_INSPECTION_DATE_UPDATE = "V3PostInspectionDateUpdate";
    String CREATE_OR_UPDATE_DEFECTS = "V2PostDefect";
    // Uploading images
    String UPLOAD_IMAGES           = "V2PostPhoto";
    String OAUTH_TOKEN             = "oauth/token";
    String GET_LATEST_APP_VERSION  = "V2GetLatestAppVersion";
    String GET_DELETED_OBJECTS     = "V3GetDeletedObjects";
    // Push notifications
    String POST_FCM_TOKEN          = "V3PostFCMToken";

    /**
     * Sends the login name and password as form fields and returns the inspector record. The
     * converter configured on the Retrofit instance builds that record from the response body.
     */
    @FormUrlEncoded
    @POST(VALIDATE_USER_LOGIN)
    Call<Inspector> login(@Field("ApplicationLoginName") String username,
                          @Field("ApplicationPassword") String password);
    /**
     * Sends no parameters of its own, so the request carries only what the client adds to every
     * call.
     */
    @GET(GET_INSPECTOR)
    Call<Inspector> userProfile();
    /**
     * Returns a list, so the converter must map an array response. The long AppLastSync goes into
     * the query string as decimal text.
     */
    @GET(GET_INSPECTIONS_FOR_INSPECTOR)
    Call<List<Inspection>> getInspections(@Query("InspectorUUID") String InspectorUUID,
                                          @Query("AppLastSync") long AppLastSync);
    /**
     * UpdateDataService calls this with AppLastSync set to 0 and passes the local inspection's
     * UUID. Retrofit leaves out a query parameter whose value is null, so a null UUID sends no
     * InspectionUUID key at all.
     */
    @GET(GET_INSPECTION)
    Call<Inspection> getInspection(@Query("InspectorUUID") String InspectorUUID,
                                   @Query("InspectionUUID") String InspectionUUID,
                                   @Query("AppLastSync") long AppLastSync);
    /**
     * Both parameters are plain query Strings. A null PropertyUUID drops that key from the URL
     * instead of sending an empty value.
     */
    @GET(GET_PROPERTY)
    Call<Property> getProperty(@Query("InspectorUUID")String InspectorUUID, @Query("PropertyUUID") String PropertyUUID);
    // Search Properties
    @GET(GET_PROPERTIES)
    Call<List<Property>> getProperties(@Query("InspectorUUID")String InspectorUUID,
                                           @Query("PropertySearchText") String propertySearchText);
    /**
     * The Java name lastSyncMillis is sent under the same AppLastSync key that the inspection
     * queries use.
     */
    @GET(GET_DEFAULT_CHECKLIST_SETS)
    Call<List<DefaultChecklistSet>> getDefaultChecklistSets(@Query("InspectorUUID")String InspectorUUID,
                                                            @Query("AppLastSync") long lastSyncMillis);

    @FormUrlEncoded
    @POST(POST_INSPECTION_AREA)
    Call<ResponseBody> postInspectionArea(@Field("InspectorUUID") String InspectorUUID,
                                          @Field("PropertyUUID") String PropertyUUID,
                                          @Field("PropertyName") String PropertyName,
                                          @Field("InspectionAreaUUID") String InspectionAreaUUID,
                                          @Field("InspectionUUID") String InspectionUUID,
                                          @Field("AreaName") String AreaName,
                                          @Field("SequenceNumber") int SequenceNumber,
                                          @Field("NumberOfChecklistItems") int NumberOfChecklistItems,
                                          @Field("CreatedOn") long CreatedOn,
                                          @Field("DeleteArea") String DeleteArea);

    /**
     * Has eighteen form fields, many of them adjacent Strings. Swapping two arguments at a call
     * site still compiles and sends values under the wrong keys, so callers must keep the declared
     * order. The LastUpdatedOn, LastVerifiedOn and CreatedOn timestamps are longs.
     */
    @FormUrlEncoded
    @POST(POST_CHECKLIST_ITEM)
    Call<ResponseBody> postChecklistItem(@Field("InspectorUUID") String InspectorUUID,
                                         @Field("ChecklistItemUUID") String ChecklistItemUUID,
                                         @Field("InspectionAreaUUID") String InspectionAreaUUID,
                                         @Field("InspectionUUID") String InspectionUUID,
                                         @Field("AreaName") String AreaName,
                                         @Field("Item") String Item,
                                         @Field("SequenceNumber") int SequenceNumber,
                                         @Field("Cleanliness") String Cleanliness,
                                         @Field("Damage") String Damage,
                                         @Field("Functioning") String Functioning,
                                         @Field("ItemCondition") String ItemCondition,
                                         @Field("Comments") String Comments,
                                         @Field("Recommendation") String Recommendation,
                                         @Field("DeleteItem") String DeleteItem,
                                         @Field("LastUpdatedOn") long LastUpdatedOn,
                                         @Field("LastVerifiedOn") long LastVerifiedOn,
                                         @Field("CreatedOn") long CreatedOn,
                                         @Field("Verified") String Verified);
    /**
     * Sends only photo metadata. The image bytes are not in this request. Instead it carries
     * DocumentURL, S3ObjectKey and S3BucketName, with S3UploadedOn as a long, plus the Origin
     * fields that point to another photo and inspection.
     */
    @FormUrlEncoded
    @POST(POST_CHECKLIST_ITEM_PHOTO)
    Call<ResponseBody> postChecklistItemPhoto(@Field("InspectorUUID") String InspectorUUID,
                                              @Field("PhotoUUID") String PhotoUUID,
                                              @Field("ChecklistItemUUID") String ChecklistItemUUID,
                                              @Field("InspectionAreaUUID") String InspectionAreaUUID,
                                              @Field("InspectionUUID") String InspectionUUID,
                                              @Field("PropertyUUID") String PropertyUUID,
                                              @Field("PropertyName") String PropertyName,
                                              @Field("Name") String Name,
                                              @Field("OriginPhotoUUID") String OriginPhotoUUID,
                                              @Field("OriginInspectionUUID") String OriginInspectionUUID,
                                              @Field("OriginInspectionType") String OriginInspectionType,
                                              @Field("OriginInspectionDate") long OriginInspectionDate,
                                              @Field("DocumentURL") String DocumentURL,
                                              @Field("S3ObjectKey") String S3ObjectKey,
                                              @Field("S3BucketName") String S3BucketName,
                                              @Field("S3UploadedOn") long S3UploadedOn,
                                              @Field("LastUpdatedOn") long LastUpdatedOn,
                                              @Field("CreatedOn") long CreatedOn,
                                              @Field("DeletePhoto") String DeletePhoto);

    /**
     * Multipart upload. The RequestBody arguments are written as parts as given, while
     * DateAndTime, NewProperty and TenantID go through Retrofit's converter because they are not
     * RequestBody. Each element of the four "[]" lists becomes its own part under that name, and
     * only their order links them. The unnamed files list must hold MultipartBody.Part values that
     * carry their own names and headers.
     */
    @Multipart
    @POST(POST_INSPECTION)
    Call<ResponseBody> postInspection(@Part("InspectionUUID") RequestBody InspectionUUID,
                                      @Part("InspectorUUID") RequestBody InspectorUUID,
                                      @Part("PropertyUUID") RequestBody PropertyUUID,
                                      @Part("PropertyName") RequestBody PropertyName,
                                      @Part("DateAndTime") long DateAndTime,
                                      @Part("NewProperty") Boolean NewProperty,
                                      @Part("AddressLine1") RequestBody AddressLine1,
                                      @Part("AddressLine2") RequestBody AddressLine2,
                                      @Part("AddressLine3") RequestBody AddressLine3,
                                      @Part("AddressCity") RequestBody AddressCity,
                                      @Part("AddressProvince") RequestBody AddressProvince,
                                      @Part("AddressCountry") RequestBody AddressCountry,
                                      @Part("AddressPostalCode") RequestBody AddressPostalCode,
                                      @Part("LandlordFirstName") RequestBody LandlordFirstName,
                                      @Part("LandlordLastName") RequestBody LandlordLastName,
                                      @Part("LandlordEmail") RequestBody LandlordEmail,
                                      @Part("LandlordMobile") RequestBody LandlordMobile,
                                      @Part("TenantID") long TenantID,
                                      @Part("TenantFirstName") RequestBody TenantFirstName,
                                      @Part("TenantLastName") RequestBody TenantLastName,
                                      @Part("TenantEmail") RequestBody TenantEmail,
                                      @Part("TenantMobile") RequestBody TenantMobile,
                                      @Part("GeneralComments") RequestBody GeneralComments,
                                      @Part("Type") RequestBody Type,
                                      @Part("SignatureUUID[]") List<RequestBody> SignatureUUID,
                                      @Part("SignatoryGroup[]") List<RequestBody> SignatoryGroup,
                                      @Part("SignatoryName[]") List<RequestBody> SignatoryName,
                                      @Part("SignedOn[]") List<RequestBody> SignedOn,
                                      @Part List<MultipartBody.Part> files);
    /**
     * Changes only the inspection's date and time, sent as a long next to the inspector and
     * inspection UUIDs.
     */
    @FormUrlEncoded
    @POST(POST_INSPECTION_DATE_UPDATE)
    Call<ResponseBody> postInspectionDateUpdate(@Field("InspectorUUID") String InspectorUUID,
                                                @Field("InspectionUUID") String InspectionUUID,
                                                @Field("InspectionDateAndTime") long InspectionDateAndTime);

    /**
     * Status is a free-form String. Nothing here limits which values the portal accepts.
     */
    @FormUrlEncoded
    @POST(POST_STATUS_UPDATE)
    Call<ResponseBody> postInspectionStatusUpdate(@Field("InspectorUUID") String InspectorUUID,
                                                  @Field("InspectionUUID") String InspectionUUID,
                                                  @Field("Status") String Status);

    /**
     * UserDataService calls this with Platform set to "Android" and a device ID and name taken
     * from DeviceIdUtils. Only the HTTP outcome of the raw ResponseBody decides whether the token
     * counts as synced.
     */
    @FormUrlEncoded
    @POST(POST_FCM_TOKEN)
    Call<ResponseBody> postFCMToken(@Field("InspectorUUID") String InspectorUUID,
                                    @Field("DeviceID") String DeviceID,
                                    @Field("FireBaseToken") String FireBaseToken,
                                    @Field("Platform") String Platform,
                                    @Field("Version") String Version,
                                    @Field("DeviceName") String DeviceName);

    //Authorisation (OAuth)
    @FormUrlEncoded
    @Headers("Content-Type: application/x-www-form-urlencoded")
    @POST
    Call<Auth> oauth(
            @Url String url,
            @Field("grant_type") String grant_type,
            @Field("client_id") int client_id,
            @Field("client_secret") String client_secret,
            @Field("username") String username,
            @Field("password") String password,
            @Field("scope") String scope);

    /**
     * DefectApiService fills these fourteen fields from a Defect. ToBeActioned comes from the
     * defect's String form of its action flag, and DefectDate comes from its creation time.
     */
    @FormUrlEncoded
    @POST(CREATE_OR_UPDATE_DEFECTS)
    Call<ResponseBody> postDefect(@Field("DefectUUID") String DefectUUID,
                                  @Field("InspectionUUID") String InspectionUUID,
                                  @Field("PropertyUUID") String PropertyUUID,
                                  @Field("PropertyName") String PropertyName,
                                  @Field("DefectStatus") String DefectStatus,
                                  @Field("DefectDescription") String DefectDescription,
                                  @Field("DefectLocation") String DefectLocation,
                                  @Field("ToBeActioned") String ToBeActioned,
                                  @Field("DefectItem") String DefectItem,
                                  @Field("DefectCause") String DefectCause,
                                  @Field("InspectorComments") String InspectorComments,
                                  @Field("InspectionDate") long InspectionDate,
                                  @Field("InspectionType") String InspectionType,
                                  @Field("DefectDate") long DefectDate);

    /**
     * Like the checklist photo post, this sends metadata and S3 location fields without image
     * bytes, but it links the photo to a DefectUUID instead of a checklist item. SnapTime and
     * S3UploadedOn are longs.
     */
    @FormUrlEncoded
    @POST(UPLOAD_IMAGES)
    Call<ResponseBody> postImage(@Field("PhotoUUID") String PhotoUUID,
                                 @Field("PropertyUUID") String PropertyUUID,
                                 @Field("InspectionUUID") String InspectionUUID,
                                 @Field("DefectUUID") String DefectUUID,
                                 @Field("PropertyName") String PropertyName,
                                 @Field("Name") String Name,
                                 @Field("SnapTime") long SnapTime,
                                 @Field("DocumentURL") String DocumentURL,
                                 @Field("S3BucketName") String S3BucketName,
                                 @Field("S3ObjectKey") String S3ObjectKey,
                                 @Field("S3UploadedOn") long S3UploadedOn);

    /**
     * Sends the running app version, platform and inspector as query parameters and returns the
     * portal's AppVersionInfo.
     */
    @GET(GET_LATEST_APP_VERSION)
    Call<AppVersionInfo> getAppVersion(@Query("AppVersion") String AppVersion, @Query("AppPlatform") String AppPlatform, @Query("InspectorUUID") String InspectorUUID);

    /**
     * Returns the objects deleted on the portal, filtered by the AppLastSync value the caller
     * passes.
     */
    @GET(GET_DELETED_OBJECTS)
    Call<List<DeleteInstruction>> getDeleteInstructions(@Query("InspectorUUID") String inspectorUuid, @Query("AppLastSync") long appLastSyncMillis);
}
