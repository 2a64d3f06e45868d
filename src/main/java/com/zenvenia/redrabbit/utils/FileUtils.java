/*
 * Deletes, moves and soft-deletes files by path, logging each outcome, and reduces text to
 * characters usable in paths. Deleting and soft-deleting require WRITE_EXTERNAL_STORAGE, while
 * moving also proceeds without it on API levels above Q. moveToDeleted builds a hidden ".deleted"
 * folder beside the file's parent folder and relies on moveFile to rename the file into it.
 */
package com.zenvenia.redrabbit.utils;

import android.Manifest;
import android.content.Context;
import android.os.Build;

import java.io.File;

import pub.devrel.easypermissions.EasyPermissions;

import static com.zenvenia.redrabbit.utils.LogUtils.LOGI;

public class FileUtils {

    private static final String TAG = LogUtils.makeLogTag("FileUtils");

    /**
     * Returns nothing to the caller: success, failure, a missing file and a missing permission
     * only reach the log.
     */
    public static void deleteFile(Context context, String deleteFilePath) {
        LOGI(TAG, "Deleting file " + deleteFilePath);
        if (EasyPermissions.hasPermissions(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            File file = new File(deleteFilePath);
            if (file.exists()) {
                if (file.delete()) {
                    LOGI(TAG, "File removed successfully");
                } else {
                    LOGI(TAG, "Unable to remove file");
                }
            } else {
                LOGI(TAG, "File not found to delete");
            }
        } else {
            LOGI(TAG, "Permission needed to delete file");
        }
    }

    public static boolean moveFile(Context context, String oldFile, String newFile) {
        LOGI(TAG, "Moving file from " + oldFile + " to " + newFile);
        // Returns false for a missing permission, a missing source or a failed rename, and true
        // only when renameTo succeeds.
        if (EasyPermissions.hasPermissions(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) || (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q)) {
            File oldFileToMove = new File(oldFile);
            if (oldFileToMove.exists()) {
                if (oldFileToMove.renameTo(new File(newFile)))
                {
                    LOGI(TAG, "File moved successfully");
                    return true;
                }
                else
                {
                    LOGI(TAG, "Unable to move file");
                    return false;
                }
            } else {
                LOGI(TAG, "File not found");
                return false;
            }
        } else {
            return false;
        }
    }

    public static boolean moveToDeleted(Context context, String deleteFilePath) {
        // Above API level Q this returns false without touching the file.
        if( Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) { //Android Q
            LOGI(TAG, "Permission needed to delete file");
            return false;
        }
        else {
            // Null or empty paths are refused with the same log message as a missing permission.
            if (EasyPermissions.hasPermissions(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) && !(deleteFilePath == null || deleteFilePath.isEmpty())) {
                File fileToDelete = new File(deleteFilePath);
                if (fileToDelete.exists()) {
                    LOGI(TAG, "PATH: " + fileToDelete.getPath());
                    LOGI(TAG, "ABS PATH: " + fileToDelete.getAbsolutePath());
                    // Destination: a ".deleted" folder beside the file's parent folder
                    String tmpDir = fileToDelete.getAbsolutePath();
                    String parent = fileToDelete.getParentFile().getName();
                    String filename = fileToDelete.getName();
                    // Cuts "/parent/filename" (their lengths plus two separators) off the absolute
                    // path and appends ".deleted". For example, /sdcard/RedRabbit/Prop/img.jpg
                    // loses 4 + 7 + 2 = 13 characters, giving /sdcard/RedRabbit/.deleted.
                    String fileDir = tmpDir.substring(0, tmpDir.length() - (parent.length() + filename.length()) - 2) + File.separator + ".deleted";
                    File destDir = new File(fileDir);
                    if (!destDir.exists()) {
                        destDir.mkdirs();
                    }

                    // The file keeps its name inside .deleted, and the result is moveFile's, so
                    // false means the file stayed where it was.
                    return moveFile(context, deleteFilePath, fileDir + File.separator + filename);
                } else {
                    LOGI(TAG, "File not found to delete file.");
                    return false;
                }
            } else {
                LOGI(TAG, "Permission needed to delete file");
                return false;
            }
        }
    }

    public static void appendLog(String message1, String message2) {
    }

    /**
     * Keeps ASCII letters, digits and '/', so "Prop 1/Area-2" becomes "Prop1/Area2"; null or empty
     * input gives RedRabbit/Other.
     */
    public static String safeDirectoryPath(String input) {
        return input != null && !input.isEmpty() ? input.replaceAll("[^A-Za-z0-9/]", "")
            .replaceAll("\\s", "") : "RedRabbit" + File.separator + "Other";
    }

    /**
     * Same rule as CSVUtils.safeFileName: only letters and digits are kept, and null or empty
     * input gives "file".
     */
    public static String safeFileName(String input) {
        return input != null && !input.isEmpty() ? input.replaceAll("[^A-Za-z0-9]", "")
            .replaceAll("\\s", "") : "file";
    }
}
