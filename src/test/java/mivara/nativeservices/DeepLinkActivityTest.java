/*
 * Drives DeepLinkActivity under Robolectric and checks what reaches the game, read back through
 * GameMessages. It also checks the intents, broadcasts, toasts and files the activity produces.
 * Every test begins from the launcher start made in startFromLauncher. Each test then plays the
 * other side itself: the permission dialog, the document picker, the camera app, the share chooser
 * or a local HTTP server. Work that finishes later is awaited by pumping the main looper with
 * GameMessages.idleUntil or await.
 */
package mivara.nativeservices;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkActivityTest {
    /**
     * A VIEW link with a query string, which the game must receive verbatim, query included.
     */
    private static final String LINK = "com.zentafen.three.tiles://open?level=3";
    /**
     * The order matters: a full storage request is expected to list read before write.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private static final int GRANTED = PackageManager.PERMISSION_GRANTED;
    private static final int DENIED = PackageManager.PERMISSION_DENIED;

    private DeepLinkActivity activity;

    /**
     * setup() takes the activity through create, start and resume, as a real launch would.
     */
    private static ActivityController<DeepLinkActivity> start(Intent intent) {
        return Robolectric.buildActivity(DeepLinkActivity.class, intent).setup();
    }

    @Before
    public void startFromLauncher() {
        // FileProvider caches its roots across Robolectric's per-test folders.
        ReflectionHelpers.<HashMap<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // This start carries no data, so it sends no message, and each test's message list begins
        // empty.
        activity = start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).get();
    }

    private File png(File file, int color) throws Exception {
        // The stream is closed by the static overload's try-with-resources.
        png(new FileOutputStream(file), color);
        return file;
    }

    private static void png(OutputStream stream, int color) throws Exception {
        // An 8 × 6 bitmap filled with one color, so any pixel read back, such as (3, 3), must
        // equal that color.
        Bitmap bitmap = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (OutputStream out = stream) {
            // PNG is lossless and ignores the quality value, so decoding returns the exact color.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void assertPng(File file, int color) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decoding also fills options.outMimeType, which the next line uses to check that the
        // bytes really are PNG, whatever the file's name.
        assertEquals(color, BitmapFactory.decodeFile(file.getPath(), options).getPixel(3, 3));
        assertEquals("image/png", options.outMimeType);
    }

    @Test
    public void deepLinksAreSentToTheGame() {
        ActivityController<DeepLinkActivity> controller = start(new Intent(Intent.ACTION_VIEW, Uri.parse(LINK)));
        // The data of the starting intent is what resolveIntentAction returns.
        assertEquals(LINK, Util.resolveIntentAction(controller.get()));

        // A link that arrives while the activity runs comes through a new intent and must also be
        // sent, in arrival order.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(LINK + "&again")));

        // The message for method OnDeepLinkURLOpened is the whole link.
        assertEquals(Arrays.asList("MivaraDeeplinkHandler/OnDeepLinkURLOpened/" + LINK,
                "MivaraDeeplinkHandler/OnDeepLinkURLOpened/" + LINK + "&again"), GameMessages.sent());
    }

    @Test
    public void otherStartsSendNothing() {
        // A VIEW intent without data is not a deep link and sends nothing.
        start(new Intent(Intent.ACTION_VIEW));

        assertEquals(Collections.emptyList(), GameMessages.sent());
        // The launcher start carries no data, so there is nothing to resolve.
        assertNull(Util.resolveIntentAction(activity));
    }

    /** Plays the permission dialog: answers the last request with results, granting those granted. */
    private String[] answerPermissions(int... results) {
        // Takes the dialog Robolectric recorded as started for a result. results must hold one
        // code per requested name, in the same order.
        Intent dialog = shadowOf(activity).getNextStartedActivityForResult().intent;
        String[] names = dialog.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        // Only the names answered as granted are granted in the shadow application, so later
        // permission checks agree with the answer.
        for (int i = 0; i < names.length; i++) {
            if (results[i] == GRANTED) {
                shadowOf(activity.getApplication()).grantPermissions(names[i]);
            }
        }
        // Sending the result back with the names and their codes is what runs the activity's
        // permission callback.
        shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        return names;
    }

    @Test
    public void storagePermissionAsksForWhatIsMissing() {
        // -1 is PERMISSION_DENIED and 0 is PERMISSION_GRANTED.
        assertEquals(-1, activity.checkWriteStoragePermission());
        activity.requestExternalStoragePermission("Storage", "OnAnswer");
        // With neither permission held, both are requested, read first. Granting only read makes
        // the answer as a whole denied.
        assertArrayEquals(STORAGE, answerPermissions(GRANTED, DENIED));

        activity.requestExternalStoragePermission("Storage", "OnAnswer");
        // The second request asks only for write, the one still missing. Granting it yields
        // PERMISSION_GRANTED.
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, answerPermissions(GRANTED));

        assertEquals(Arrays.asList("Storage/OnAnswer/PERMISSION_DENIED", "Storage/OnAnswer/PERMISSION_GRANTED"), GameMessages.sent());
        assertEquals(0, activity.checkWriteStoragePermission());
    }

    @Test
    public void cameraPermissionIsAskedFor() {
        assertEquals(-1, activity.checkCameraPermission());
        activity.requestCameraPermission("Camera", "OnAnswer");
        // A second request while the dialog is open is cancelled by Android.
        activity.requestCameraPermission("Camera", "OnAnswer");
        // Only one dialog is answered, yet two replies arrive. The cancelled request is reported
        // as denied and the answered one as granted.
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, answerPermissions(GRANTED));

        assertEquals(Arrays.asList("Camera/OnAnswer/PERMISSION_DENIED", "Camera/OnAnswer/PERMISSION_GRANTED"), GameMessages.sent());
        assertEquals(0, activity.checkCameraPermission());
    }

    @Test
    public void imagesAreSavedToTheGallery() throws Exception {
        // A red PNG in the private files folder is the image to save.
        File source = png(new File(activity.getFilesDir(), "shot.png"), Color.RED);
        // The copy is expected in a subfolder of the public Pictures folder, named by the third
        // argument.
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Tiles");

        activity.saveImageToGallery("Gallery", "OnSaved", "Tiles", source.getPath());

        // Exactly one file, with a .png name and the same bytes as the source, shows the image was
        // copied rather than re-encoded.
        File[] saved = folder.listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".png"));
        assertArrayEquals(Util.readFileContent(source.getPath()), Util.readFileContent(saved[0].getPath()));
        // The first broadcast asks the media scanner to index the saved file by its file URI.
        Intent scan = shadowOf(activity).getBroadcastIntents().get(0);
        assertEquals("android.intent.action.MEDIA_SCANNER_SCAN_FILE", scan.getAction());
        assertEquals(Uri.fromFile(saved[0]), scan.getData());
        // An empty message after the last slash means success.
        assertEquals(Collections.singletonList("Gallery/OnSaved/"), GameMessages.sent());

        // Util.SaveImageToExternalFolder returns "" on success. It adds a new file instead of
        // overwriting the first, so the folder then holds two.
        assertEquals("", Util.SaveImageToExternalFolder("Tiles", new byte[] {1, 2, 3}));
        assertEquals(2, folder.listFiles().length);
    }

    @Test
    public void aMissingImageSendsTheError() {
        String missing = new File(activity.getFilesDir(), "missing.png").getPath();

        activity.saveImageToGallery("Gallery", "OnSaved", "Tiles", missing);

        // On failure the message is the exception text: here, the path followed by the reason the
        // file could not be opened.
        assertEquals(Collections.singletonList("Gallery/OnSaved/" + missing + " (No such file or directory)"), GameMessages.sent());
    }

    @Test
    public void shareOpensTheChooserWithAContentUri() throws Exception {
        png(new File(activity.getFilesDir(), "share.png"), Color.GREEN);

        // Only a file name is passed; the activity looks for it in its files folder.
        activity.shareImage("Share", "My tiles", "share.png");

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        assertEquals("My tiles", send.getStringExtra(Intent.EXTRA_TEXT));
        // The image goes out as a content URI from a FileProvider root named files, not as a file
        // path.
        assertEquals(Uri.parse("content://com.zentafen.three.tiles/files/share.png"), send.getParcelableExtra(Intent.EXTRA_STREAM));
        // The chooser reports the chosen target through an IntentSender whose PendingIntent is
        // aimed at ShareReceiver.
        RoboIntentSender callback = chooser.getParcelableExtra(Intent.EXTRA_CHOOSER_RESULT_INTENT_SENDER);
        assertEquals(ShareReceiver.class.getName(), shadowOf(callback.getPendingIntent()).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void shareToAppNeedsTheAppInstalled() {
        // While the package is missing, the fifth argument comes back as the error.
        assertEquals("Not installed", Util.ShareImageToApp(activity, "com.example.chat", "Share", "Hi", "Not installed", new byte[] {1}));
        PackageInfo chat = new PackageInfo();
        chat.packageName = "com.example.chat";
        chat.applicationInfo = new ApplicationInfo();
        chat.applicationInfo.packageName = chat.packageName;
        // Installing a PackageInfo in the shadow package manager is enough for the check to pass.
        shadowOf(activity.getPackageManager()).installPackage(chat);

        // An empty return means the share was started, and the send intent inside the chooser is
        // pinned to that package.
        assertEquals("", Util.ShareImageToApp(activity, "com.example.chat", "Share", "Hi", "Not installed", new byte[] {1}));

        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.example.chat", send.getPackage());
    }

    @Test
    public void aPickedImageIsWrittenAsPng() throws Exception {
        // The picked image is in the cache folder, apart from the target, so a reply can only come
        // from a target that was actually written.
        File picked = png(new File(activity.getCacheDir(), "picked.png"), Color.BLUE);
        File target = new File(activity.getFilesDir(), "qr.png");

        activity.readQRCodeFromFile("Qr", "OnImage", target.getPath());
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        assertEquals("image/*", picker.intent.getType());
        // A cancelled pick must send nothing, or the single expected message below would not stand
        // alone.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        activity.readQRCodeFromFile("Qr", "OnImage", target.getPath());
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        // The reply arrives later, so await pumps the looper until it comes. Its message is the
        // target path.
        assertEquals(Collections.singletonList("Qr/OnImage/" + target.getPath()), GameMessages.await(1));
        assertPng(target, Color.BLUE);
    }

    @Test
    public void withNoCameraAppAnEmptyAnswerIsSent() {
        // No activity handles ACTION_IMAGE_CAPTURE here, so the request is answered at once with
        // an empty message.
        activity.readQRCodeFromCamera("Qr", "OnImage", new File(activity.getFilesDir(), "qr.png").getPath());

        assertEquals(Collections.singletonList("Qr/OnImage/"), GameMessages.sent());
    }

    @Test
    public void aPhotoIsWrittenAsPng() throws Exception {
        // Registers an activity for ACTION_IMAGE_CAPTURE, giving the camera request a target to
        // start.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        File target = new File(activity.getFilesDir(), "qr.png");
        // As on a phone, the public Pictures folder lies in external storage.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getParentFile().toPath());

        activity.readQRCodeFromCamera("Qr", "OnImage", target.getPath());
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        Uri photo = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output is a content URI under a FileProvider root named pictures. Its file name
        // begins with JPEG_, and the rest varies, so it is cut off before comparing.
        assertEquals("content://com.zentafen.three.tiles/pictures/", photo.toString().replaceAll("JPEG_.*", ""));
        // Acts as the camera: writes a yellow PNG to the URI the activity supplied, then reports
        // success with no data.
        png(activity.getContentResolver().openOutputStream(photo), Color.YELLOW);
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);

        // The photo ends up re-encoded into the target as PNG.
        assertEquals(Collections.singletonList("Qr/OnImage/" + target.getPath()), GameMessages.await(1));
        assertPng(target, Color.YELLOW);
    }

    private void ping(String url, int toasts) throws Exception {
        // An inner-class task of the activity, run on the thread pool so the network read happens
        // off the main thread.
        activity.new PingGoogleTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        // Waits for the expected number of toasts, then checks that no extra one came and that the
        // last one reports completion.
        GameMessages.idleUntil(() -> ShadowToast.shownToastCount() >= toasts);
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertEquals("PING GOOGLE FINISHED", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pingReadsTheUrlOffTheMainThread() throws Exception {
        // Port 0 lets the system pick a free loopback port.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Length 4 matches the body written next, so the response is complete when the
            // exchange closes.
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write("pong".getBytes());
            exchange.close();
        });
        server.start();
        try {
            // A good response shows one toast, the finish message.
            ping("http://127.0.0.1:" + server.getAddress().getPort() + "/", 1);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void pingShowsTheErrorFirst() throws Exception {
        int port;
        // Binds a free port and closes it at once, so a later connection there is refused.
        try (ServerSocket closed = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }

        // A refused connection shows two toasts: the error first, then the finish message.
        ping("http://127.0.0.1:" + port + "/", 2);

        // The error toast is ERROR followed directly by the exception message.
        assertTrue(ShadowToast.showedToast("ERRORConnection refused"));
    }
}
