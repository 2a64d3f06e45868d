/*
 * Runs the inspection upload end to end against local HTTP servers: each test stores an inspection
 * through Fixtures, schedules it with WorkerHelper.scheduleInspectionUpload and waits for the
 * stored status to change. The first test reads the inspection back through the app's
 * InspectionsService and compares the photo with the object the AWS server holds. The second test
 * uses a server that answers every request with 500. It checks that a failure ends in Retry with
 * an enqueued job, and that a second run makes one attempt and then holds off.
 */
package com.zenvenia.redrabbit.workers;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Looper;
import android.util.Base64;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.sun.net.httpserver.HttpServer;
import com.zenvenia.redrabbit.AppTestCase;
import com.zenvenia.redrabbit.Fixtures;
import com.zenvenia.redrabbit.InspectionApp;
import com.zenvenia.redrabbit.StandInServers;
import com.zenvenia.redrabbit.api.InspectionsService;
import com.zenvenia.redrabbit.database.ImageDataSource;
import com.zenvenia.redrabbit.database.SignatureDataSource;
import com.zenvenia.redrabbit.model.Area;
import com.zenvenia.redrabbit.model.ChecklistItem;
import com.zenvenia.redrabbit.model.Image;
import com.zenvenia.redrabbit.model.Inspection;
import com.zenvenia.redrabbit.model.Signature;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import standin.aws.AwsServer;
import standin.portal.PortalServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UploadTest extends AppTestCase {

    @Test
    public void uploadsAChecklistInspectionWithItsSignatureItemsAndPhotos() throws Exception {
        AwsServer aws = StandInServers.aws();
        PortalServer portal = StandInServers.startPortal();
        try {
            signIn(StandInServers.INSPECTOR_UUID);
            Inspection inspection = Fixtures.checklistInspection(context, StandInServers.INSPECTOR_UUID);
            ChecklistItem oven = Fixtures.oven(context, inspection);
            File photo = new File(context.getFilesDir(), "oven.jpg");
            // Arbitrary bytes, compared byte for byte at the end, so any change to the file
            // between disk and the bucket fails the test.
            byte[] photoBytes = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};
            try (FileOutputStream out = new FileOutputStream(photo)) {
                out.write(photoBytes);
            }
            ImageDataSource images = new ImageDataSource(context);
            images.open();
            // Links the photo file to the oven item by its area and item UUIDs; the assertions
            // later look for it under the first item of the first area.
            images.insertImage(new Image(inspection.getInspectionUUID(), inspection.getPropertyUUID(), oven.getAreaUUID(),
                    oven.getItemUUID(), "Oven front", photo.getPath()));
            SignatureDataSource signatures = new SignatureDataSource(context);
            signatures.open();
            signatures.create(new Signature(UUID.randomUUID().toString(), inspection.getInspectionUUID(), StandInServers.INSPECTOR_UUID,
                    "Tom Tenant", "Tenant", Base64.encodeToString(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Base64.DEFAULT), 1000L));

            WorkerHelper.scheduleInspectionUpload(inspection);
            // The local record reaching Completed comes first; the portal's copy is then polled as
            // well, because that copy is what the assertions read.
            await(() -> stored(inspection.getInspectionUUID()).isStatus("Completed"));

            await(() -> {
                try {
                    return "Completed".equals(((InspectionApp) context).getInspectionService()
                            .getInspection(StandInServers.INSPECTOR_UUID, inspection.getInspectionUUID(), 0).execute().body().getStatus());
                } catch (java.io.IOException e) {
                    // A failed call counts as not done yet, so the poll goes on instead of the
                    // test failing.
                    return false;
                }
            });
            Inspection onPortal = ((InspectionApp) context).getInspectionService()
                    .getInspection(StandInServers.INSPECTOR_UUID, inspection.getInspectionUUID(), 0).execute().body();
            Area area = onPortal.getChecklistAreas().get(0);
            assertEquals("Kitchen", area.getName());
            ChecklistItem item = area.getChecklistItemList().get(0);
            assertEquals("Oven", item.getItem());
            Image uploaded = item.getPhotos().get(0);
            // The bucket and key come from the portal's record, so this also checks that the
            // worker reported where it stored the photo.
            assertArrayEquals(photoBytes, aws.getObject(uploaded.getS3BucketName(), uploaded.getS3ObjectKey()));
        } finally {
            portal.stop();
        }
    }

    @Test
    public void anUploadThePortalRefusesEndsInRetryAndWaitsForItsBackoff() throws Exception {
        // Counts requests whose path ends in InspectionsService.POST_INSPECTION; every request,
        // counted or not, gets a 500.
        AtomicInteger attempts = new AtomicInteger();
        // Port 0 lets the system pick a free port, which is read back below with
        // getAddress().getPort().
        HttpServer refusing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        refusing.createContext("/", exchange -> {
            if (exchange.getRequestURI().getPath().endsWith(InspectionsService.POST_INSPECTION)) attempts.incrementAndGet();
            // A length of -1 sends no response body.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        refusing.start();
        // Points the app's portal URL property at the refusing server before anything is
        // scheduled.
        System.setProperty(InspectionApp.PORTAL_URL_PROPERTY, "http://127.0.0.1:" + refusing.getAddress().getPort() + "/");
        try {
            signIn("inspector-1");
            Inspection inspection = Fixtures.defectsInspection(context, "inspector-1");
            // On Wi-Fi with a charged battery, so that the retry job's constraints hold.
            ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                    .putExtra(BatteryManager.EXTRA_LEVEL, 100).putExtra(BatteryManager.EXTRA_SCALE, 100));

            WorkerHelper.scheduleInspectionUpload(inspection);
            // The first refused POST leaves the stored inspection in Retry.
            await(() -> stored(inspection.getInspectionUUID()).isStatus("Retry"));

            await(() -> {
                try {
                    // Waits until a job under this inspection's tag is ENQUEUED, that is scheduled
                    // but not running, before the second schedule; any exception from get() just
                    // means not yet.
                    List<WorkInfo> jobs = WorkManager.getInstance()
                            .getWorkInfosByTag("zone.redrabbit.inspection-upload-" + inspection.getInspectionUUID()).get();
                    return jobs.stream().anyMatch(job -> job.getState() == WorkInfo.State.ENQUEUED);
                } catch (Exception e) {
                    return false;
                }
            });

            // Tapping RETRY runs a second attempt at once; its failure then waits for the backoff.
            WorkerHelper.scheduleInspectionUpload(inspection);
            await(() -> attempts.get() == 2);
            // Twenty rounds of 100 ms, about 2 seconds. Each round advances the main looper's
            // clock and also sleeps in real time, so the worker threads get to run.
            for (int i = 0; i < 20; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(100);
            }
            // Still 2: the failed second attempt made no third within those 2 seconds, so its
            // retry waits for a backoff longer than that.
            assertEquals(2, attempts.get());
        } finally {
            refusing.stop(0);
        }
    }
}
