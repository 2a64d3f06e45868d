/*
 * Backs up the local inspections database on the IntentService worker thread. Each run copies the
 * database file into a folder under the app's files directory, zips the copy, uploads the zip to
 * an S3 bucket under the inspector's id, and deletes the raw copy. The steps pass state through
 * fields: copyDatabase sets databaseBackupFile, zipBackup sets backupPath, and uploadToS3 reads
 * backupPath, so they must run in that order. A failing step clears success, and when the run ends
 * a BackupEvent carrying that flag is posted on the main thread.
 */
package com.zenvenia.redrabbit.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.zenvenia.redrabbit.InspectionApp;
import com.zenvenia.redrabbit.api.event.BackupEvent;
import com.zenvenia.redrabbit.database.DatabaseHelper;
import com.zenvenia.redrabbit.utils.DateUtils;
import com.zenvenia.redrabbit.utils.FileUtils;
import com.zenvenia.redrabbit.utils.LogUtils;
import com.zenvenia.redrabbit.utils.UserUtils;

import io.sentry.core.Sentry;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static com.zenvenia.redrabbit.utils.LogUtils.LOGE;
import static com.zenvenia.redrabbit.utils.LogUtils.LOGI;

public class ExportDataService extends IntentService {
  private static final String TAG = LogUtils.makeLogTag("ExportDataService");

  /**
   * Shared between the steps of one export. databaseBackupFile is assigned only when the folder is
   * writable.
   */
  private File backupDirectory = null;
  private File databaseBackupFile = null;
  private String backupPath;
  /**
   * Set true at the start of each export. A failing step clears it, but the later steps still run.
   */
  private boolean success = true;
  /**
   * Created for each intent on the main looper, so the bus receives events on the main thread.
   */
  private Handler mainHandler;

  public ExportDataService() {
    super("ExportDataService");
  }

  /**
   * onHandleIntent runs on a worker thread, so the post is handed to the main thread before it
   * reaches InspectionApp.bus.
   */
  private void postEvent(final BackupEvent event) {
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        InspectionApp.bus.post(event);
      }
    });
  }

  /**
   * Removes only the raw database copy, when one was made; the zip stays in the backup folder.
   */
  private void deleteDatabaseBackup() {
    if (databaseBackupFile != null) {
      databaseBackupFile.delete();
    }
  }

  /**
   * Uploads the file at backupPath, so zipBackup must run first. The object key is the inspector
   * UUID, or the numeric inspector ID when no UUID is stored, or "Unknown" when that ID is -1,
   * followed by a separator and the zip's name. Example: ID 42 with no UUID gives "42/" plus the
   * zip name. Service and client errors clear success and are logged and sent to Sentry.
   */
  private void uploadToS3() {
    // Initialize the Amazon Cognito credentials provider
    CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
      getApplicationContext(),
      "YOUR_COGNITO_IDENTITY_POOL_ID", // Identity Pool ID
      Regions.EU_WEST_1 // Region
    );

    try {
      AmazonS3Client s3Client = new AmazonS3Client(credentialsProvider, Region.getRegion(Regions.EU_WEST_1));
      String bucket = "backups.example";

      File backupFile = new File(backupPath);
      String company = UserUtils.getInspectorCompany(this);
      String uuid = UserUtils.getInspectorUuid(this);

      if (uuid == null) {
        long inspectorId = UserUtils.getInspectorID(this);
        if (inspectorId != -1) {
          uuid = String.valueOf(inspectorId);
        } else {
          uuid = "Unknown";
        }

      }

      String path = uuid + File.separator + backupFile.getName();
      s3Client.putObject(new PutObjectRequest(bucket, path, backupFile));
      String url = "https://backups.example/" + path;
      // Saves the current time in milliseconds, together with a URL built from the same key.
      UserUtils.setLastBackup(this, System.currentTimeMillis(), url);
      LOGI(TAG, "S3 Backup Created");
    } catch (AmazonServiceException ase) {
      success = false;
      LOGE(TAG, "Caught an AmazonServiceException, which means your request made it "
        + "to Amazon S3, but was rejected with an error response for some reason.");
      LOGE(TAG, "Error Message:    " + ase.getMessage());
      LOGE(TAG, "HTTP Status Code: " + ase.getStatusCode());
      LOGE(TAG, "AWS Error Code:   " + ase.getErrorCode());
      LOGE(TAG, "Error Type:       " + ase.getErrorType());
      LOGE(TAG, "Request ID:       " + ase.getRequestId());
      Sentry.captureException(ase);
    } catch (AmazonClientException ace) {
      success = false;
      LOGE(TAG, "Caught an AmazonClientException, which means the client encountered "
        + "an internal error while trying to "
        + "communicate with S3, "
        + "such as not being able to access the network.");
      LOGE(TAG, "Error Message: " + ace.getMessage());
      Sentry.captureException(ace);
    }
  }

  /**
   * Writes a single entry, named after the database copy, into a zip whose name is built from the
   * company and the current time. It stores that path in backupPath for uploadToS3. Any exception,
   * including a null databaseBackupFile when the copy was skipped, clears success.
   */
  private void zipBackup() {
    try {
      String company = UserUtils.getInspectorCompany(this);
      backupPath = backupDirectory.getAbsolutePath() + File.separator + FileUtils.safeFileName(company).toLowerCase() + "_backup_" + DateUtils.toFileNameFormat(System.currentTimeMillis()) + ".zip";
      FileOutputStream fos = new FileOutputStream(backupPath);
      ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(fos));
      int BUFFER = 2048;
      byte data[] = new byte[BUFFER];
      int count;

      LOGI(TAG, "Adding: " + databaseBackupFile.getAbsolutePath());
      FileInputStream fi = new FileInputStream(databaseBackupFile);
      BufferedInputStream origin = new BufferedInputStream(fi, BUFFER);
      ZipEntry entry = new ZipEntry(databaseBackupFile.getName());
      zos.putNextEntry(entry);
      // Copies in 2048-byte chunks until read returns -1 at the end of the file.
      while ((count = origin.read(data, 0, BUFFER)) != -1) {
        zos.write(data, 0, count);
      }
      origin.close();
      // Closing the zip stream finishes the archive and also closes the file stream beneath it.
      zos.close();
    } catch (Exception e) {
      success = false;
      e.printStackTrace();
    }
  }

  /**
   * IntentService calls this on its worker thread, once for each intent and one intent at a time.
   * The intent's contents are not read.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    mainHandler = new Handler(Looper.getMainLooper());
    // Reset at the start of each run, because the field still holds the result of the previous
    // intent.
    success = true;

    LOGI(TAG, "Exporting Data");
    // The folder sits under getFilesDir, the app's private storage. mkdirs below also creates the
    // parent folders.
    backupDirectory = new File(this.getFilesDir(), ".zone.redrabbit" + File.separator + "backup-" + DateUtils.toDailyFolderName(System.currentTimeMillis()));

    if (!backupDirectory.exists()) {
      backupDirectory.mkdirs();
    }

    // Checked again because mkdirs can fail. Without the folder no step runs and success is false.
    if (backupDirectory.exists()) {
      copyDatabase();
      zipBackup();
      uploadToS3();
      // Runs even when the upload failed; the zip stays in the folder either way.
      deleteDatabaseBackup();
    } else {
      success = false;
    }

    // Posted on every run, with the final value of success.
    postEvent(new BackupEvent("Done", success, 2));
  }

  /**
   * Copies the database's file into the backup folder through a channel transfer, under a name
   * built from the company and the current time, and sets databaseBackupFile for the later steps.
   * If the folder is not writable nothing is done and success is not changed. If the database file
   * does not exist, databaseBackupFile is still set but no file is written.
   */
  private void copyDatabase() {
    try {
      if (backupDirectory.canWrite()) {
        String inFileName = DatabaseHelper.getInstance(this).getWritableDatabase().getPath();
        String company = UserUtils.getInspectorCompany(this);
        String fileName = FileUtils.safeFileName(company).toLowerCase() + "_inspections_" + DateUtils.toFileNameFormat(System.currentTimeMillis()) + ".db";
        File dbFile = new File(inFileName);
        databaseBackupFile = new File(backupDirectory, fileName);

        if (dbFile.exists()) {
          FileInputStream fis = new FileInputStream(dbFile);
          FileChannel src = fis.getChannel();
          FileOutputStream fos = new FileOutputStream(databaseBackupFile);
          FileChannel dst = fos.getChannel();
          // Copies src.size() bytes into the destination, starting at position 0.
          dst.transferFrom(src, 0, src.size());
          src.close();
          dst.close();
        }
      }
    } catch (Exception e) {
      success = false;
      e.printStackTrace();
    }
  }
}
