/*
 * Helper for the nativeservices tests. It reads the log lines tagged Unity in order and pumps the
 * main looper, so work posted back from other threads can deliver its messages.
 */
package mivara.nativeservices;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Reads what the Unity stand-in logged: each message the game received, as object/method/message. */
public final class GameMessages {
    private GameMessages() {}

    /**
     * Rebuilds the list from the log on each call, so it holds every message logged so far, oldest
     * first.
     */
    static List<String> sent() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** Runs the main looper until the game has received count messages, for at most ten seconds. */
    static List<String> await(int count) throws InterruptedException {
        idleUntil(() -> sent().size() >= count);
        return sent();
    }

    /** Runs the main looper until done holds, for at most ten seconds. */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        // Stops silently at the deadline; callers find out through their own assertions.
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            // The short sleep gives background threads time to progress between idles.
            Thread.sleep(10);
        }
    }
}
