package mivara.nativeservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkActivityTest {
    private static final String LINK = "com.zentafen.three.tiles://open?level=3";

    private static ActivityController<DeepLinkActivity> start(Intent intent) {
        return Robolectric.buildActivity(DeepLinkActivity.class, intent).setup();
    }

    @Test
    public void deepLinkStartSendsTheUrlToTheGame() {
        DeepLinkActivity activity = start(new Intent(Intent.ACTION_VIEW, Uri.parse(LINK))).get();

        assertEquals(Collections.singletonList("MivaraDeeplinkHandler/OnDeepLinkURLOpened/" + LINK), GameMessages.sent());
        assertEquals(LINK, Util.resolveIntentAction(activity));
    }

    @Test
    public void launcherStartSendsNothing() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        DeepLinkActivity activity = start(launcher).get();

        assertEquals(Collections.emptyList(), GameMessages.sent());
        assertNull(Util.resolveIntentAction(activity));
    }
}
