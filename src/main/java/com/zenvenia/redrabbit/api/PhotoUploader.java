/*
 * Uploads an inspection's pending photos in two steps for each photo: the file goes to S3, then
 * the photo's details are posted to the portal with the shared inspection service and inspector
 * UUID. The S3 details are saved to the local database as soon as the put succeeds. A later call
 * therefore skips the put for a photo whose portal post failed. Processing stops at the first
 * failure, and the remaining photos are left for the next call. Blocking network calls are used
 * throughout, so syncImages must not run on the main thread.
 */
package com.zenvenia.redrabbit.api;

import android.content.Context;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.zenvenia.redrabbit.Config;
import com.zenvenia.redrabbit.database.ImageDataSource;
import com.zenvenia.redrabbit.model.Image;
import com.zenvenia.redrabbit.model.Inspection;
import com.zenvenia.redrabbit.utils.LogUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;

import okhttp3.ResponseBody;
import retrofit2.Call;

import static com.zenvenia.redrabbit.utils.LogUtils.LOGE;

/**
 * Sends an inspection's unsynced photos: each file is put to S3 once, then its details are posted
 * to the portal, and only then is the photo stamped as synced.
 */
class PhotoUploader extends ApiService {

    private static final String TAG = LogUtils.makeLogTag("PhotoUploader");

    private final ImageDataSource imageDataSource;
    /**
     * Created lazily on the first S3 put and reused for this uploader's lifetime.
     */
    private AmazonS3Client s3Client;

    PhotoUploader(Context context) {
        super(context);
        imageDataSource = new ImageDataSource(context);
    }

    /**
     * @return true when every photo of the inspection is on S3 and known to the portal.
     */
    boolean syncImages(Inspection inspection) {
        imageDataSource.open();
        // The data source must be opened before it is queried.
        List<Image> images = imageDataSource.getImagesForS3Upload(inspection.getInspectionUUID());
        for (Image image : images) {
            try {
                // A photo put to S3 on an earlier attempt whose portal post failed is not uploaded
                // again; only its details are reposted.
                if (!image.isStoredOnS3()) {
                    putToS3(image);
                }
                // A rejected post ends the whole batch. This photo and any after it stay unsynced.
                if (!postDetails(inspection, image)) {
                    return false;
                }
            } catch (AmazonClientException | IOException e) {
                LOGE(TAG, "Photo upload failed: " + e.getMessage());
                return false;
            }
            // Stamped only after both the upload and the post have succeeded.
            image.setSyncedOn(System.currentTimeMillis());
            imageDataSource.open();
            imageDataSource.updateImage(image);
        }
        return true;
    }

    private void putToS3(Image image) {
        if (s3Client == null) {
            // The Cognito provider obtains and caches temporary AWS credentials for the pool in
            // the eu-west-1 region.
            s3Client = new AmazonS3Client(new CognitoCachingCredentialsProvider(context.getApplicationContext(),
                    Config.COGNITO_IDENTITY_POOL_ID, Regions.EU_WEST_1), Region.getRegion(Regions.EU_WEST_1));
        }
        String key = image.makeS3ObjectKey();
        s3Client.putObject(new PutObjectRequest(Config.S3_PHOTO_BUCKET, key, new File(image.getLocalPhotoPath())));
        // Recorded only after putObject returns, so a put that throws leaves the image without S3
        // details.
        image.setS3ObjectKey(key);
        image.setS3BucketName(Config.S3_PHOTO_BUCKET);
        image.setS3PhotoPath(s3Client.getUrl(Config.S3_PHOTO_BUCKET, key).toString());
        image.setS3CreatedOn(System.currentTimeMillis());
        imageDataSource.open();
        // Saved before the portal post, so the S3 details survive a failed post and the next
        // attempt can reuse them.
        imageDataSource.updateImage(image);
        // Copies of this photo in later inspections share its file, so they share its S3 object.
        imageDataSource.updateS3DetailOnCopies(image);
    }

    private boolean postDetails(Inspection inspection, Image image) throws IOException {
        Call<ResponseBody> call;
        // A photo tied to a checklist item goes to the checklist-photo endpoint with its origin
        // details. Any other photo goes to the image endpoint with its defect UUID.
        if (image.getChecklistItemUUID() != null) {
            call = inspectionService.postChecklistItemPhoto(inspectorUUID, image.getPhotoUUID(),
                    image.getChecklistItemUUID(), image.getChecklistAreaUUID(), image.getInspectionUUID(),
                    image.getPropertyUUID(), inspection.getPropertyReference(), image.getPhotoName(),
                    image.getOriginUUID(), image.getOriginInspectionUUID(), image.getOriginInspectionType(),
                    image.getOriginInspectionDate(), image.getS3PhotoPath(), image.getS3ObjectKey(),
                    image.getS3BucketName(), image.getS3CreatedOn(), image.getUpdatedOn(),
                    image.getCreatedOn(), image.getDeleteFlag());
        } else {
            call = inspectionService.postImage(image.getPhotoUUID(), image.getPropertyUUID(),
                    image.getInspectionUUID(), image.getDefectUUID(), inspection.getPropertyReference(),
                    image.getPhotoName(), image.getCreatedOn(), image.getS3PhotoPath(),
                    image.getS3BucketName(), image.getS3ObjectKey(), image.getS3CreatedOn());
        }
        // execute() blocks until the call finishes. A non-2xx response gives false, while a
        // network failure throws IOException to the caller.
        return call.execute().isSuccessful();
    }
}
