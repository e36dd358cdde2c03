/*
 * Checks DeepLinkActivity.recordMp4. It takes a file listing PNG frame paths separated by commas,
 * plus an output path, and sends the game one reply: 0 on success or an error. The frames are 32 ×
 * 24 single-color PNGs written into the activity's files folder.
 */
package mivara.nativeservices;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecordMp4Test {
    private File dir;
    private File video;

    @Before
    public void startGame() {
        // The activity is set up only to supply its files folder; recordMp4 is called statically.
        DeepLinkActivity activity = Robolectric.buildActivity(DeepLinkActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        dir = activity.getFilesDir();
        video = new File(dir, "out.mp4");
    }

    private String frame(String name, int color) throws Exception {
        File file = new File(dir, name);
        Bitmap bitmap = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    private List<String> record(String... frames) throws Exception {
        File list = new File(dir, "frames.txt");
        // Joins the frame paths with commas, the format the list file is read in.
        Util.writeFile(list, String.join(",", frames).getBytes("utf-8"));
        DeepLinkActivity.recordMp4("Recorder", "OnVideo", video.getPath(), list.getPath());
        return GameMessages.await(1);
    }

    @Test
    public void framesAreEncodedOneSampleEach() throws Exception {
        List<String> sent = record(frame("a.png", Color.RED), frame("b.png", Color.GREEN), frame("c.png", Color.BLUE));

        assertEquals(Collections.singletonList("Recorder/OnVideo/0"), sent);
        // The expected output is twelve bytes: the big-endian ints 0, 1 and 2, one for each frame
        // in order.
        ByteBuffer samples = ByteBuffer.allocate(12).putInt(0).putInt(1).putInt(2);
        assertArrayEquals(samples.array(), Util.readFileContent(video.getPath()));
    }

    @Test
    public void oneFrameIsRejected() throws Exception {
        // A single frame is refused with a fixed message and produces no video.
        assertEquals(Collections.singletonList("Recorder/OnVideo/INVALID IMAGE FRAMES"), record(frame("a.png", Color.RED)));
    }

    @Test
    public void aMissingFrameSendsAnError() throws Exception {
        List<String> sent = record(new File(dir, "missing.png").getPath(), frame("a.png", Color.RED));

        assertEquals(1, sent.size());
        // The error text varies, so the check only requires that the reply is not the success code
        // 0. The reply is shown if the check fails.
        assertTrue(sent.get(0), sent.get(0).startsWith("Recorder/OnVideo/") && !sent.get(0).endsWith("/0"));
    }
}
