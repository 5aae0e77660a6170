/*
 * Robolectric tests that run TaskRunnable jobs of several kinds against BillingConnection,
 * TaskCompletion and ComponentAdapter, and check what each records, sends or logs. A stub
 * messenger captures every outgoing message and keeps the last reply callback, so tests can
 * inspect what was sent and answer it. Further tests cover future cancellation, product-list
 * checks and video events.
 */
package billing;

import static org.junit.Assert.*;

import app.fonts.provider.ComponentAdapter;
import app.runnables.TaskRunnable;
import events.EventQueue;
import java.nio.ByteBuffer;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import listeners.BillingCallback;
import messaging.Messenger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import pigeon.*;
import plugin.CallbackApi;
import tasks.TaskCompletion;

@RunWith(RobolectricTestRunner.class)
public class BillingJobsTest {
    static final String CHANNEL = "dev.flutter.pigeon.in_app_purchase_android.InAppPurchaseCallbackApi.onPurchasesUpdated";
    final List<Object> sent = new ArrayList<>();
    Messenger.BinaryReply reply;
    /**
     * Each send appends two entries, the channel and then the decoded message, so sent holds pairs
     * in send order.
     */
    final Messenger messenger = (channel, message, r) -> {
        sent.add(channel);
        sent.add(MessageCodec.INSTANCE.decode(message));
        reply = r;
    };

    @Test
    public void timeoutKindsRecordFailureAndCallBackWithTimeout() {
        // kind, operation, items: 0 empty list, 1 null, 2 failed with a TaskError
        int[][] cases = {{18, 9, 0}, {19, 2, 1}, {21, 4, 2}, {22, 11, 1}, {23, 7, 0}, {25, 5, 1}, {26, 3, 1}, {27, 13, 1}, {28, 6, 0}};
        // Each case builds a fresh connection and completion, so a failure count of exactly 1
        // belongs to that case alone.
        for (int[] c : cases) {
            BillingConnection connection = new BillingConnection(new BroadcastManager(null));
            TaskCompletion completion = new TaskCompletion();
            BillingCallback callback = new BillingCallback(completion);
            // Kind 21 is the only case built with BillingArgs; the other kinds take their kind
            // number in the constructor.
            TaskRunnable job = c[0] == 21 ? new TaskRunnable(connection, callback, new BillingArgs()) : new TaskRunnable(c[0], connection, callback);
            job.run();
            String kind = "kind " + c[0];
            assertEquals(kind, 1, connection.failureCount);
            assertEquals(kind, 24, connection.failureReason);
            assertEquals(kind, c[1], connection.failureOperation);
            assertSame(kind, BillingResults.timeout, connection.failureResult);
            assertTrue(kind, completion.isDone());
            // Case 2 completes through fail, so result stays null and the error carries the
            // timeout result, whose response code -3 appears in the message.
            if (c[2] == 2) {
                assertNull(completion.result);
                assertSame(BillingResults.timeout, completion.error.result);
                assertTrue(completion.error.getMessage().contains("-3"));
            } else {
                assertNull(kind, completion.error);
                assertSame(kind, BillingResults.timeout, completion.result);
                assertEquals(kind, c[2] == 0 ? Collections.emptyList() : null, completion.items);
            }
        }
        assertEquals(-3, BillingResults.timeout.responseCode);
    }

    @Test
    public void completionCompletesOnce() {
        TaskCompletion completion = new TaskCompletion();
        new TaskRunnable(26, new BillingConnection(new BroadcastManager(null)), new BillingCallback(completion)).run();
        // The kind-27 job aims at the completion the kind-26 job already finished, and is expected
        // to throw IllegalStateException, as TaskCompletion rejects a second finish.
        assertThrows(IllegalStateException.class, () -> new TaskRunnable(27, new BillingConnection(null), new BillingCallback(completion)).run());
        assertThrows(NullPointerException.class, () -> new TaskRunnable(26, null, new BillingCallback(new TaskCompletion())).run());
    }

    @Test
    public void kind20CancelsOnlyARunningFutureWithInterruption() throws Exception {
        AtomicInteger followUps = new AtomicInteger();
        Runnable followUp = followUps::incrementAndGet;
        ExecutorService executor = Executors.newSingleThreadExecutor();
        CountDownLatch started = new CountDownLatch(1);
        CountDownLatch interrupted = new CountDownLatch(1);
        Future<?> running = executor.submit(() -> {
            started.countDown();
            try {
                Thread.sleep(10_000);
            } catch (InterruptedException e) {
                interrupted.countDown();
            }
        });
        // Waiting until the task is inside sleep makes the cancel hit a running task. A cancel
        // before the task started would leave it unrun, so the interrupted latch would never count
        // down and the await would fail after five seconds.
        started.await();
        new TaskRunnable(20, running, followUp).run();
        assertTrue(running.isCancelled());
        assertTrue(interrupted.await(5, TimeUnit.SECONDS));
        assertEquals(1, followUps.get());
        executor.shutdown();

        // A completed future and the already cancelled one both leave the follow-up count at 1.
        new TaskRunnable(20, CompletableFuture.completedFuture(1), followUp).run();
        new TaskRunnable(20, running, followUp).run();
        assertEquals(1, followUps.get());
        // This FutureTask was never run, so it is still pending; kind 20 is expected to cancel it
        // with a null follow-up and log a warning under BillingClient.
        FutureTask<Object> pending = new FutureTask<>(() -> 1);
        new TaskRunnable(20, pending, null).run();
        assertTrue(pending.isCancelled());
        assertTrue(ShadowLog.getLogsForTag("BillingClient").get(0).msg.contains("taking too long"));
    }

    @Test
    public void kind24SendsTimeoutAsPurchasesUpdateOrOnlyLogs() {
        // With a listener, the timeout result goes out once on CHANNEL as a one-element argument
        // list holding a PurchasesResultMessage with code -3 and no purchases.
        ComponentAdapter listener = new ComponentAdapter(new CallbackApi(messenger));
        new TaskRunnable(24, new BillingConnection(new BroadcastManager(listener)), BillingResults.timeout).run();
        assertEquals(Arrays.asList(CHANNEL, Collections.singletonList(new PurchasesResultMessage(
                new BillingResultMessage(-3, "Timeout communicating with service."), Collections.emptyList()))), sent);

        new TaskRunnable(24, new BillingConnection(new BroadcastManager(null)), BillingResults.timeout).run();
        assertEquals("No valid listener is set in BroadcastManager", ShadowLog.getLogsForTag("BillingClient").get(0).msg);
    }

    @Test
    public void purchasesUpdateDecodesBackAndRepliesAreHandled() {
        // The second purchase has a null orderId and a non-ASCII token, which covers the nullable
        // field and the UTF-8 byte-length prefix on the round trip.
        List<Purchase> purchases = Arrays.asList(
                new Purchase("GPA.1", "token-1", Arrays.asList("gold", "gems"), 1_700_000_000_000L, true),
                new Purchase(null, "tökén-2", Collections.singletonList("silver"), 5L, false));
        new ComponentAdapter(new CallbackApi(messenger)).sendPurchasesUpdate(new BillingOutcome(7, "Item already owned"), purchases);
        PurchasesResultMessage message = (PurchasesResultMessage) ((List<?>) sent.get(1)).get(0);
        assertEquals(CHANNEL, sent.get(0));
        assertEquals(new BillingResultMessage(7, "Item already owned"), message.getBillingResult());
        assertEquals(Arrays.asList(
                new PurchaseMessage("GPA.1", "token-1", Arrays.asList("gold", "gems"), 1_700_000_000_000L, true),
                new PurchaseMessage(null, "tökén-2", Collections.singletonList("silver"), 5L, false)), message.getPurchases());

        // Each reply goes through the captured callback, and the assertions follow right after it,
        // relying on the reply being handled on this thread. An empty list counts as success and
        // logs nothing.
        reply.reply(MessageCodec.INSTANCE.encode(Collections.emptyList()));
        assertTrue(ShadowLog.getLogsForTag("BillingCallbackApi").isEmpty());
        // A list of code, message and details is logged as code: message; a null reply decodes to
        // null and is logged as a connection failure.
        reply.reply(MessageCodec.INSTANCE.encode(Arrays.asList("channel-error", "closed", null)));
        reply.reply(null);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("BillingCallbackApi");
        assertEquals(2, logs.size());
        assertTrue(logs.get(0).msg.contains("channel-error: closed"));
        assertTrue(logs.get(1).msg.contains("Unable to establish connection"));
        assertThrows(IllegalArgumentException.class, () -> MessageCodec.INSTANCE.encode(new Object()));
        // Int and Long keep their own type bytes, so 1 and 1L come back as different types.
        assertEquals(Arrays.asList(1, 1L), MessageCodec.INSTANCE.decode(MessageCodec.INSTANCE.encode(Arrays.asList(1, 1L))));
    }

    @Test
    public void setProductsKeepsOneTypeAsImmutableList() {
        ComponentAdapter adapter = new ComponentAdapter();
        // subs and play_pass_subs are expected to count as one product type, while subs mixed with
        // inapp is rejected.
        ArrayList<ProductEntry> products = new ArrayList<>(Arrays.asList(new ProductEntry("a", "subs"), new ProductEntry("b", "play_pass_subs")));
        adapter.setProducts(products);
        List<?> kept = (List<?>) adapter.wrapped;
        assertEquals(products, kept);
        // Clearing the caller's list leaves the kept list at 2 and removal throws, so setProducts
        // keeps its own unmodifiable copy.
        products.clear();
        assertEquals(2, kept.size());
        assertThrows(UnsupportedOperationException.class, () -> kept.remove(0));

        IllegalArgumentException mixed = assertThrows(IllegalArgumentException.class, () -> adapter.setProducts(
                new ArrayList<>(Arrays.asList(new ProductEntry("a", "subs"), new ProductEntry("c", "inapp")))));
        assertEquals("All products should be of the same product type.", mixed.getMessage());
        IllegalArgumentException empty = assertThrows(IllegalArgumentException.class, () -> adapter.setProducts(new ArrayList<>()));
        assertEquals("Product list cannot be empty.", empty.getMessage());
        assertSame(kept, adapter.wrapped);
    }

    @Test
    public void videoEventsReachTheQueue() {
        List<Map<String, ?>> events = new ArrayList<>();
        EventQueue queue = events::add;
        ComponentAdapter adapter = new ComponentAdapter((Object) queue);
        adapter.sendBufferingUpdate(500L);
        // Rotation 0 adds no rotationCorrection entry while 90 adds it, so the third event equals
        // the second plus that key.
        adapter.sendInitialized(640, 480, 1000L, 0);
        adapter.sendInitialized(640, 480, 1000L, 90);
        // Copied into a HashMap because Map.of is immutable and the test later puts a key into it.
        Map<String, Object> initialized = new HashMap<>(Map.of("event", "initialized", "width", 640, "height", 480, "duration", 1000L));
        assertEquals(Map.of("event", "bufferingUpdate", "values", List.of(List.of(0L, 500L))), events.get(0));
        assertEquals(initialized, events.get(1));
        initialized.put("rotationCorrection", 90);
        assertEquals(initialized, events.get(2));
    }
}
