package com.galvavia.zeroone.fragments;

import static com.galvavia.zeroone.activities.AddRatingActivityTest.dialog;
import static com.galvavia.zeroone.activities.AddRatingActivityTest.open;
import static com.galvavia.zeroone.activities.AddRatingActivityTest.person;
import static com.galvavia.zeroone.activities.AddRatingActivityTest.send;
import static com.galvavia.zeroone.activities.AddRatingActivityTest.tapRate;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.galvavia.zeroone.R;
import com.galvavia.zeroone.StubServer;
import com.galvavia.zeroone.activities.AddRatingActivity;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class MessageAttachmentFragmentTest {
    @Rule
    public StubServer server = new StubServer();

    /** Job 12: a message with a camera photo, to a person not yet written to. */
    @Test
    public void photoMessageUploadsPhotoAndPreviewThenSendsBothUrls() throws Exception {
        AddRatingActivity activity = open(person("Ewa"));
        // A rating dialog closed with Cancel leaves no rating behind for the next message.
        ((AlertDialog) tapRate(activity, R.id.rl_one).getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertNull(dialog(activity));

        activity.findViewById(R.id.fl_profile_image).performClick();
        MessageAttachmentFragment fragment = dialog(activity);
        PackageManager pm = activity.getPackageManager();
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.android.camera";
        camera.activityInfo.name = "com.android.camera.Camera";
        shadowOf(pm).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        fragment.getDialog().findViewById(R.id.iv_camera).performClick();

        // The camera app writes its JPEG to the file behind the given uri and answers RESULT_OK.
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("ai.z1.fileprovider", output.getAuthority());
        File photo = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment());
        ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, fragment.getDialog().findViewById(R.id.fl_preview_image).getVisibility());

        send(fragment, "Look at this");
        StubServer.await(() -> dialog(activity) == null && server.served("POST /api/v1/message 200"));
        assertEquals(2, server.output().stream().filter(line -> line.matches("PUT /uploads/\\S+ 201")).count());
        JSONObject note = new JSONObject(StubServer.call("GET", "/v1/message/list", "token-ewa", null))
                .getJSONArray("messages").getJSONObject(0);
        assertEquals("Look at this", note.getString("text"));
        assertFalse("a message, not a rating", note.has("rate"));
        assertTrue(note.getString("url").contains("/uploads/"));
        assertTrue(note.getString("previewUrl").contains("/uploads/"));
        assertNotEquals(note.getString("url"), note.getString("previewUrl"));
    }
}
