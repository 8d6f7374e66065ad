package com.pelrilia.mbsaen.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ListView;
import android.widget.PopupWindow;
import com.pelrilia.mbsaen.host.Host;
import com.rennono.gamekit.android.OasisGameKitJava;
import com.rennono.gamekit.android.service.ScreenCastService;
import com.rennono.gamekit.android.view.ScreenShotMenuView;
import com.rennono.gamekit.entities.ScreenShotMenuItem;
import java.io.File;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/** The screen-record floating entry and its video list, and the screenshot share menu. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MediaJobTest {
    private Host host;

    @After public void stop() { if (host != null) host.server.stop(); }

    @Test public void mediaJobs() throws Exception {
        // Activities get display-bound contexts, as on a device (the recording reads the display's metrics).
        System.setProperty("robolectric.createActivityContexts", "true");
        host = new Host(Jobs.config("screenshot_share_allowed", true), Jobs.config("is_share_to_facebook", true));
        host.waitFor(1500);
        Activity game = host.foregroundActivity();
        // the screen-record entry floats over the game; recording asks for the microphone, then the capture grant
        OasisGameKitJava.showScreenRecord(game); host.waitFor(300);
        assertTrue(host.screen(), host.screen().contains("gamekit_videofloating_start"));
        host.run("tap gamekit_videofloating_start");
        host.answerPermissions(true);
        Intent recording = shadowOf(host.app).getNextStartedService();
        assertEquals(ScreenCastService.class.getName(), recording.getComponent().getClassName());
        assertEquals(Activity.RESULT_OK, recording.getIntExtra("resultCode", 0));
        assertNotNull(recording.getParcelableExtra("data"));
        // the video list shows the recordings the service left in the app's Movies folder
        Files.write(new File(game.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "1700000000000.mp4").toPath(), new byte[2048]);
        host.run("tap gamekit_videofloating_my");
        assertEquals("GameKitVideoHistoryActivity", host.foregroundActivity().getClass().getSimpleName());
        assertEquals(1, ((ListView) host.find("gamekit_video_list")).getAdapter().getCount());
        host.run("back");
        // a new screenshot in the device's media store: the menu offers sharing and feedback over the game
        ContentValues shot = new ContentValues();
        shot.put(MediaStore.Images.Media.DISPLAY_NAME, "Screenshot_1.png");
        shot.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/Screenshots/");
        host.app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, shot);
        host.app.getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
        host.waitFor(300);
        PopupWindow popup = shadowOf(host.app).getLatestPopupWindow();
        assertTrue(popup != null && popup.isShowing());
        ListView menu = (ListView) ((ScreenShotMenuView) popup.getContentView()).getChildAt(0);
        assertEquals("Share", ((ScreenShotMenuItem) menu.getAdapter().getItem(0)).getTitle());
        assertEquals("Feedback", ((ScreenShotMenuItem) menu.getAdapter().getItem(1)).getTitle());
    }
}
