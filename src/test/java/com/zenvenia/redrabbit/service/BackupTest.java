/*
 * Starts ExportDataService directly, with the AwsServer running, an inspector signed in and a
 * checklist inspection stored. It then polls for up to 20 s until the saved latest-backup time
 * turns positive. It finally checks that an object key with the expected backup prefix for this
 * inspector reached the S3 server.
 */
package com.zenvenia.redrabbit.service;

import android.content.Intent;

import com.zenvenia.redrabbit.AppTestCase;
import com.zenvenia.redrabbit.Fixtures;
import com.zenvenia.redrabbit.StandInServers;
import com.zenvenia.redrabbit.utils.UserUtils;

import org.junit.Test;
import org.robolectric.Robolectric;

import standin.aws.AwsServer;

import static org.junit.Assert.assertTrue;

public class BackupTest extends AppTestCase {

    @Test
    public void backsTheDatabaseUpToS3() throws Exception {
        AwsServer aws = StandInServers.aws();
        signIn("inspector-1");
        Fixtures.checklistInspection(context, "inspector-1");

        Robolectric.buildService(ExportDataService.class, new Intent(context, ExportDataService.class)).create().startCommand(0, 1);

        // Polls without pumping the main looper, so the upload has to finish on a background
        // thread; checks every 100 ms until the deadline.
        long deadline = System.currentTimeMillis() + 20000;
        while (UserUtils.getLatestBackupTime(context) <= 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        // The time is checked once more after the loop, so a backup that finished in the last wait
        // still passes.
        assertTrue(UserUtils.getLatestBackupTime(context) > 0);
        assertTrue(aws.objectKeys().stream().anyMatch(key -> key.startsWith("backups.example/inspector-1/acmelettings_backup_")));
    }
}
