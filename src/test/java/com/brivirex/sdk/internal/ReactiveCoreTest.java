/*
 * Exercises the SDK's small reactive library: Call chains with map, flatMap and error routing,
 * moving work to an IO thread and results back to the main looper, cancellation through a
 * SubscriptionBag, DelayedCall gating, AuthCompletion and ValueSubject replay, and re-entrant
 * observing on ViewModelEventBus. Each test records every callback into the shared events list and
 * compares the whole list at the end, so delivery order is part of what is checked. Main-thread
 * deliveries are queued on Robolectric's main Looper and only run when a test drains it with
 * shadowOf(...).idle().
 */
package com.brivirex.sdk.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.activity.ComponentActivity;

import com.brivirex.sdk.internal.async.Call;
import com.brivirex.sdk.internal.async.PortalResult;
import com.brivirex.sdk.internal.combine.DelayedCall;
import com.brivirex.sdk.internal.completable.CallAdapter;
import com.brivirex.sdk.internal.common.ViewModelEventBus;
import com.brivirex.sdk.internal.completion.AuthCompletion;
import com.brivirex.sdk.internal.result.ApiResult;
import com.brivirex.sdk.internal.schedulers.Schedulers;
import com.brivirex.sdk.internal.subjects.ValueSubject;
import com.brivirex.sdk.internal.subscription.SubscriptionBag;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReactiveCoreTest {
    /**
     * JUnit builds a new instance per test method, so the list starts empty in each test. Values
     * and Throwables share it, so one list shows the order of onNext and onError calls.
     */
    private final List<Object> events = new ArrayList<>();

    @Test
    public void errorsReachOnErrorAndSkipLaterSteps() {
        // Throwable does not override equals, so the expected list matches only if this exact
        // instance reaches each error consumer.
        IllegalStateException failure = new IllegalStateException("boom");
        // A failing source must skip both map and flatMap and go straight to the error consumer,
        // adding one failure.
        Call.<Integer>fromCallable(() -> { throw failure; }).map(v -> v + 1)
                .flatMap(v -> Call.just(v * 2)).subscribe(events::add, events::add);
        Call.just(1).map(v -> { throw failure; }).subscribe(events::add, events::add);
        // The failing action inside flatMapCompletable must stop andThen from subscribing to the
        // next call, so neither "next ran" nor "done" is ever recorded.
        Call.just(1).flatMapCompletable(v -> PortalResult.fromAction(() -> { throw failure; }))
                .andThen(new CallAdapter<>(Call.fromCallable(() -> events.add("next ran"))))
                .subscribe(() -> events.add("done"), events::add);
        // Success path: 2 becomes 3, then 6, which is the last entry.
        Call.just(2).map(v -> v + 1).flatMap(v -> Call.just(v * 2)).subscribe(events::add, events::add);

        // The list is checked right after the subscribe calls with no looper idling, so all four
        // chains without schedulers ran synchronously, in subscription order.
        assertEquals(List.of(failure, failure, failure, 6), events);
    }

    @Test
    public void workMovesToIoAndResultsToTheMainThread() throws Exception {
        AtomicReference<Thread> worker = new AtomicReference<>();
        AtomicReference<Thread> receiver = new AtomicReference<>();
        // The callable records the thread it runs on; subscribeOn moves it to the IO scheduler,
        // and observeOn posts the value to the main looper.
        Call.fromCallable(() -> { worker.set(Thread.currentThread()); return "v"; })
                .subscribeOn(Schedulers.io()).observeOn(Schedulers.mainThread())
                .subscribe(v -> receiver.set(Thread.currentThread()));
        // The IO work runs in parallel, but the main looper only runs posted tasks when idled, so
        // the loop alternates idling and short sleeps for up to five seconds.
        long end = System.currentTimeMillis() + 5000;
        while (receiver.get() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }

        assertNotSame(Looper.getMainLooper().getThread(), worker.get());
        assertSame(Looper.getMainLooper().getThread(), receiver.get());
    }

    @Test
    public void cancelledSubscriptionsGetNothing() {
        SubscriptionBag bag = new SubscriptionBag();
        AuthCompletion gate = AuthCompletion.create();
        bag.add(Call.just("late").observeOn(Schedulers.mainThread()).subscribe(events::add));
        ApiResult waiting = gate.subscribe(() -> events.add("gate"), events::add);
        bag.add(waiting);
        // At this point "late" is still queued on the main looper and the gate has not completed,
        // so clearing the bag must drop both deliveries.
        bag.clear();
        gate.complete();
        shadowOf(Looper.getMainLooper()).idle();

        // Clearing the bag also marks the handles it holds as cancelled.
        assertTrue(waiting.isCancelled());
        assertEquals(List.of(), events);
    }

    @Test
    public void delayedCallSubscribesItsSourceOnlyAfterTheOtherCompletes() {
        AtomicInteger subscriptions = new AtomicInteger();
        // Each subscription increments the counter and tags the value, so "source#1" proves
        // exactly one subscription.
        Call<String> source = Call.fromCallable(() -> "source#" + subscriptions.incrementAndGet());
        AuthCompletion other = AuthCompletion.create();
        new DelayedCall<>(source, other).subscribe(events::add, events::add);
        // DelayedCall must not subscribe to its source before the other completion finishes.
        assertEquals(0, subscriptions.get());
        other.complete();

        AuthCompletion failed = AuthCompletion.create();
        RuntimeException failure = new RuntimeException("other failed");
        new DelayedCall<>(source, failed).subscribe(events::add, events::add);
        // When the other completion fails, the error is forwarded and the source is never
        // subscribed, so the counter stays at 1.
        failed.onError(failure);

        assertEquals(List.of("source#1", failure), events);
        assertEquals(1, subscriptions.get());
    }

    @Test
    public void subjectsReplayToLateObservers() {
        AuthCompletion completion = AuthCompletion.create();
        completion.subscribe(() -> events.add("early"), events::add);
        completion.complete();
        // Once completed, the completion ignores onError, leaves error null, and does not notify
        // "early" a second time on the repeated complete().
        completion.onError(new RuntimeException("ignored after completion"));
        completion.complete();
        completion.subscribe(() -> events.add("late"), events::add);
        assertNull(completion.error);
        // After completion the observer holder is swapped for the TERMINATED sentinel, and a late
        // subscriber is completed at once.
        assertSame(AuthCompletion.TERMINATED, completion.observers.get());

        ValueSubject<String> subject = ValueSubject.createDefault("a");
        subject.onNext("b");
        // The subscriber receives the current value "b" on subscribe. The repeated "b" is filtered
        // by distinctUntilChanged, and "d" arrives after cancel, so it is stored but not
        // delivered.
        ApiResult handle = subject.asObservable().distinctUntilChanged().subscribe(events::add);
        subject.onNext("b");
        subject.onNext("c");
        handle.cancel();
        subject.onNext("d");

        assertEquals(List.of("early", "late", "b", "c"), events);
        assertEquals("d", subject.getValue());
    }

    @Test
    public void eventBusDeliversWhileAConsumerObservesAgain() {
        ComponentActivity screen = Robolectric.buildActivity(ComponentActivity.class).setup().get();
        ViewModelEventBus<String> bus = new ViewModelEventBus<>();
        // While handling "first", this observer registers a second observer on the same bus and
        // owner.
        bus.observe(screen, event -> {
            events.add(event);
            if (event.equals("first")) {
                bus.observe(screen, events::add);
            }
        });
        bus.dispatch("first");
        bus.dispatch("second");

        // The observer added during dispatch does not get the event already in flight. "second"
        // reaches both observers.
        assertEquals(List.of("first", "second", "second"), events);
    }
}
