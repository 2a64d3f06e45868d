package com.zenvenia.redrabbit;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import standin.portal.PortalServer;

import static com.zenvenia.redrabbit.ui.ScreensTest.next;
import static com.zenvenia.redrabbit.ui.ScreensTest.settle;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the program here, where Robolectric is its host: the stand-in portal with its sample data,
 * then the launcher activity as the manifest's launcher intent starts it. Signed out, it asks for
 * sign-in; the sample inspector signs in and the lists sync. Screenshots of what shows are left in
 * target/screenshots. It asserts nothing. Run it with the README's start command.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestCase {

    @Test
    public void start() throws Exception {
        PortalServer portal = StandInServers.startPortal();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        ResolveInfo launcher = context.getPackageManager().queryIntentActivities(launch, 0).get(0);
        launch.setClassName(context, launcher.activityInfo.name);
        @SuppressWarnings("unchecked")
        Activity start = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(launcher.activityInfo.name), launch).setup().get();
        settle();

        Activity signIn = next(start);
        screenshot(signIn, "sign-in");
        ((EditText) signIn.findViewById(R.id.user_name)).setText(StandInServers.LOGIN);
        ((EditText) signIn.findViewById(R.id.password)).setText(StandInServers.PASSWORD);
        signIn.findViewById(R.id.sign_in).performClick();
        await(() -> shadowOf(signIn).peekNextStartedActivity() != null);
        Activity lists = next(signIn);
        runStartedServices();
        for (int i = 0; i < 3; i++) {
            settle();
        }
        File shot = screenshot(lists, "inspections");
        System.out.println("The app is running against the stand-in portal at " + portal.getBaseUrl() + "; what shows: " + shot);
        portal.stop();
    }

    private static File screenshot(Activity activity, String name) throws Exception {
        View view = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target/screenshots", name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsoluteFile();
    }
}
