/*
 * Builds the start intent from a system property and lets Robolectric create, start and resume
 * DeepLinkActivity with it. It then echoes every log line tagged Unity, one for each message the
 * game got.
 */
package mivara.nativeservices;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Does the host's part: Android starts DeepLinkActivity with a VIEW intent for the link given as
 * -Dlink, or with the launcher's MAIN intent when none is given. Prints each message the game
 * received. An example run, not a test: it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class StartGameExample {
    @Test
    public void start() {
        // An unset link and an empty one both choose the launcher start.
        String link = System.getProperty("link", "");
        Intent intent = link.isEmpty()
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        Robolectric.buildActivity(DeepLinkActivity.class, intent).setup();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            System.out.println(item.msg);
        }
    }
}
