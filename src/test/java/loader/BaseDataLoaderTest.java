/*
 * Checks how BaseDataLoader delivers results, using a subclass whose background work blocks on a
 * latch until the test releases it. Each test starts a load, releases it, and pumps the main
 * looper until the task reports FINISHED. It then inspects what the completion delegate recorded
 * and which thread it ran on.
 */
package loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.os.AsyncTask;
import android.os.Looper;

import mivara.nativeservices.GameMessages;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BaseDataLoaderTest {
    private final List<AsyncWorkResult> delivered = new ArrayList<>();
    private Thread deliveredOn;

    /** A load that finishes once released. */
    static class ReleasedLoad extends BaseDataLoader {
        /**
         * Counted down once to let doInBackground return. The ten-second wait puts a limit on a
         * test that never releases it.
         */
        final CountDownLatch release = new CountDownLatch(1);

        @Override
        protected AsyncWorkResult doInBackground(Void... nothing) {
            try {
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            AsyncWorkResult result = new AsyncWorkResult();
            // Copies the tag that was set before execute, so the test can tell the result came
            // from this load.
            result.originTag = originTag;
            result.loaderResult = LoaderResult.Success;
            return result;
        }
    }

    private ReleasedLoad startLoad() {
        ReleasedLoad load = new ReleasedLoad();
        load.originTag = "level 3";
        // Records each delivered result and the thread that ran the delegate. For a cancelled
        // load, the list must stay empty.
        load.setAsyncWorkCompleted(result -> {
            delivered.add(result);
            deliveredOn = Thread.currentThread();
        });
        load.execute();
        return load;
    }

    private static void awaitFinished(ReleasedLoad load) throws InterruptedException {
        load.release.countDown();
        GameMessages.idleUntil(() -> load.getStatus() == AsyncTask.Status.FINISHED);
    }

    @Test
    public void resultReachesTheDelegateOnTheMainThread() throws Exception {
        awaitFinished(startLoad());

        assertEquals(1, delivered.size());
        assertEquals("level 3", delivered.get(0).originTag);
        assertEquals(LoaderResult.Success, delivered.get(0).loaderResult);
        assertSame(Looper.getMainLooper().getThread(), deliveredOn);
    }

    @Test
    public void cancelledLoadIsNotDelivered() throws Exception {
        ReleasedLoad load = startLoad();
        // Cancels while doInBackground is still blocked, so the result can only be dropped at
        // delivery. false leaves the worker thread uninterrupted.
        load.cancel(false);
        awaitFinished(load);

        assertEquals(AsyncTask.Status.FINISHED, load.getStatus());
        assertEquals(0, delivered.size());
    }
}
