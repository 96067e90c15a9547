/*
 * Tests the message dialog opened from the rate screen's profile image in four cases: a camera
 * photo sent with text, a capture left empty or cancelled, a capture that outlives a recreated
 * screen, and a recognizer language answer that arrives after the screen stopped. camera() makes a
 * camera app resolvable, taps the dialog's camera and returns the intent started for a result.
 * takePhoto writes a JPEG to the file that intent's output uri names. Results are fed back as the
 * camera app would send them. Uploads are checked by counting PUT lines with status 201 in the
 * stub server's log, one for the photo and one for its preview. The screen, dialog and send
 * helpers are shared with AddRatingActivityTest.
 */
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

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.galvavia.zeroone.R;
import com.galvavia.zeroone.StubServer;
import com.galvavia.zeroone.activities.AddRatingActivity;
import com.galvavia.zeroone.utils.PreferencesUtils;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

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
        // Cancelling the rating dialog closes it, so no dialog is open before the profile image is
        // tapped.
        assertNull(dialog(activity));

        // Tapping the profile image opens the message dialog.
        activity.findViewById(R.id.fl_profile_image).performClick();
        MessageAttachmentFragment fragment = dialog(activity);
        ShadowActivity.IntentForResult capture = camera(activity, fragment);
        // The output uri is a FileProvider content uri, which the camera app writes through.
        assertEquals("ai.z1.fileprovider", ((Uri) capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getAuthority());
        // The camera app writes its JPEG to the file behind the given uri and answers RESULT_OK.
        takePhoto(activity, capture);
        // The result carries no data intent, since the photo is already in the output file.
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);
        // The preview frame shows once the written photo is read.
        assertEquals(View.VISIBLE, fragment.getDialog().findViewById(R.id.fl_preview_image).getVisibility());

        send(fragment, "Look at this");
        // The dialog closing and the message being accepted together mark the send as done.
        StubServer.await(() -> dialog(activity) == null && server.served("POST /api/v1/message 200"));
        // Two uploads are expected, the photo and its preview, each logged as a PUT with 201.
        assertEquals(2, server.output().stream().filter(line -> line.matches("PUT /uploads/\\S+ 201")).count());
        // Read as the recipient; the first message in the list is the one just sent.
        JSONObject note = new JSONObject(StubServer.call("GET", "/v1/message/list", "token-ewa", null))
                .getJSONArray("messages").getJSONObject(0);
        assertEquals("Look at this", note.getString("text"));
        assertFalse("a message, not a rating", note.has("rate"));
        assertTrue(note.getString("url").contains("/uploads/"));
        assertTrue(note.getString("previewUrl").contains("/uploads/"));
        // Distinct urls show that the photo and the preview went to separate uploads.
        assertNotEquals(note.getString("url"), note.getString("previewUrl"));
    }

    /** Taps the dialog's camera, with a camera app installed, and answers how that app was started. */
    private static ShadowActivity.IntentForResult camera(Activity activity, MessageAttachmentFragment fragment) {
        PackageManager pm = activity.getPackageManager();
        // Declares the camera feature and a handler for the capture intent, so the tap can start a
        // camera app.
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.android.camera";
        camera.activityInfo.name = "com.android.camera.Camera";
        shadowOf(pm).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        fragment.getDialog().findViewById(R.id.iv_camera).performClick();
        // Returns and removes the intent started for a result, together with its request code.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private static void takePhoto(Activity activity, ShadowActivity.IntentForResult capture) throws Exception {
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The file takes the uri's last path segment as its name, inside the external Pictures
        // folder where the output uri's file is expected.
        File photo = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment());
        // A blank 640 by 480 RGB image is enough to give a real JPEG.
        ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "jpg", photo);
    }

    private static int previewVisibility(MessageAttachmentFragment fragment) {
        return fragment.getDialog().findViewById(R.id.fl_preview_image).getVisibility();
    }

    /** Job 12: a capture the camera app left empty, then one cancelled: the text goes alone. */
    @Test
    public void anEmptyOrCancelledCaptureLeavesTheTextAlone() throws Exception {
        AddRatingActivity activity = open(person("Ewa"));
        activity.findViewById(R.id.fl_profile_image).performClick();
        MessageAttachmentFragment fragment = dialog(activity);
        // An OK result with nothing written to the output file shows no preview.
        shadowOf(activity).receiveResult(camera(activity, fragment).intent, Activity.RESULT_OK, null);
        assertEquals(View.GONE, previewVisibility(fragment));
        // A second capture, cancelled, must not bring a photo in either.
        shadowOf(activity).receiveResult(camera(activity, fragment).intent, Activity.RESULT_CANCELED, null);

        send(fragment, "No photo after all");
        StubServer.await(() -> dialog(activity) == null && server.served("POST /api/v1/message 200"));
        // No upload happened at all, so the empty capture was not sent.
        assertFalse(server.output().stream().anyMatch(line -> line.startsWith("PUT /uploads/")));
        JSONObject note = new JSONObject(StubServer.call("GET", "/v1/message/list", "token-ewa", null))
                .getJSONArray("messages").getJSONObject(0);
        assertEquals("No photo after all", note.getString("text"));
        // The message carries no photo url.
        assertFalse(note.has("url"));
    }

    /** Job 12: the screen is recreated (rotated) while the camera app is open; its photo still reaches the dialog. */
    @Test
    public void aPhotoTakenWhileTheScreenIsRecreatedIsShownAndUploaded() throws Exception {
        Intent intent = new Intent().putExtra(AddRatingActivity.EXTRA_VALUE_PERSON, person("Ewa"));
        ActivityController<AddRatingActivity> controller = Robolectric.buildActivity(AddRatingActivity.class, intent).setup();
        // The screen's initial loads are answered before the dialog is opened.
        StubServer.awaitAnswers();
        controller.get().findViewById(R.id.fl_profile_image).performClick();
        ShadowActivity.IntentForResult capture = camera(controller.get(), dialog(controller.get()));
        // The photo is written before recreation, as the camera app would write it while the
        // screen is gone.
        takePhoto(controller.get(), capture);
        // recreate() destroys and rebuilds the activity from saved state, and the dialog fragment
        // is looked up again on the new instance.
        controller.recreate();

        AddRatingActivity activity = controller.get();
        MessageAttachmentFragment fragment = dialog(activity);
        // The result goes to the new instance by calling its onActivityResult directly, with the
        // request code the old instance used.
        ReflectionHelpers.callInstanceMethod(activity, "onActivityResult", ClassParameter.from(int.class, capture.requestCode),
                ClassParameter.from(int.class, Activity.RESULT_OK), ClassParameter.from(Intent.class, null));
        // Idling the main looper runs the work the result posted, such as showing the preview.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, previewVisibility(fragment));
        send(fragment, "Look");
        // Both uploads are awaited before the message itself.
        StubServer.await(() -> server.output().stream().filter(line -> line.matches("PUT /uploads/\\S+ 201")).count() == 2);
        // The recreated screen sends the message itself.
        StubServer.await(() -> server.output().contains("POST /api/v1/message 200"));
    }

    /** Job 12: the dialog stops while the recognizer's language is asked for; the late answer starts nothing. */
    @Test
    public void aLanguageAnswerAfterTheDialogStoppedStartsNoRecognition() throws Exception {
        Intent intent = new Intent().putExtra(AddRatingActivity.EXTRA_VALUE_PERSON, person("Ewa"));
        // Built with a controller so the screen can be paused and stopped while the language query
        // is pending.
        ActivityController<AddRatingActivity> controller = Robolectric.buildActivity(AddRatingActivity.class, intent).setup();
        StubServer.awaitAnswers();
        AddRatingActivity activity = controller.get();
        activity.findViewById(R.id.fl_profile_image).performClick();
        MessageAttachmentFragment fragment = dialog(activity);
        // A speech app whose search activity names the receiver that tells its preferred language.
        ActivityInfo search = new ActivityInfo();
        // A speech app whose search activity names its details receiver through DETAILS_META_DATA.
        search.packageName = "com.example.speech";
        search.name = "com.example.speech.Search";
        search.metaData = new Bundle();
        search.metaData.putString(RecognizerIntent.DETAILS_META_DATA, "com.example.speech.Details");
        shadowOf(activity.getPackageManager()).addOrUpdateActivity(search);
        // Registered for web search in the default category, so a query for that action finds the
        // speech app.
        IntentFilter filter = new IntentFilter(RecognizerIntent.ACTION_WEB_SEARCH);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(new ComponentName(search.packageName, search.name), filter);
        // Answers the language query with a preference only.
        activity.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                getResultExtras(true).putString(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "pl-PL");
            }
        }, new IntentFilter(RecognizerIntent.ACTION_GET_LANGUAGE_DETAILS));
        // Granting the recording permission lets the tap go on without a permission request.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);

        // The tap sends the language query; its answer is not delivered until the looper idles.
        fragment.getDialog().findViewById(R.id.iv_recognize_voice).performClick();
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        // The screen is paused and stopped before the answer arrives, and the dialog stops with
        // it.
        controller.pause().stop();
        // Idling delivers the late answer.
        shadowOf(Looper.getMainLooper()).idle();
        // The recognizer was never started with an intent.
        assertNull(shadowOf(recognizer).getLastRecognizerIntent());
        // The preference is still stored, so the answer was received and only the recognition was
        // held back.
        assertEquals("pl-PL", PreferencesUtils.getLanguageRecognition());
    }
}
