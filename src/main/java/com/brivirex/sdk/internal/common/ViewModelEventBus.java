package com.brivirex.sdk.internal.common;

import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;

import com.brivirex.sdk.internal.consumer.Consumer;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Helper class to marshal view model events on a lifecycle. We will only deliver events when the
 * subscribing lifecycle is in a resumed state.
 */
public class ViewModelEventBus<T> {
  public static final Looper mainLooper = Looper.getMainLooper();
  public static final Handler mainHandler = new Handler(mainLooper);
  public final ArrayList<Subscriber> subscribers = new ArrayList<>();
  public final ArrayList<T> pendingEvents = new ArrayList<>();

  /** Dispatch an event to any subscribers. */
  public void dispatch(T event) {
    // Delivery always runs on the main thread. Calls from other threads are posted there, so they
    // arrive after work already queued.
    if (Looper.myLooper() != mainLooper) {
      mainHandler.post(() -> deliverToSubscribers(event));
    } else {
      deliverToSubscribers(event);
    }
  }

  /** Observe events on a lifecycle */
  public final void observe(LifecycleOwner owner, Consumer<T> consumer) {
    observe(owner.getLifecycle(), consumer);
  }

  /** Observe events on a lifecycle */
  public final void observe(Lifecycle lifecycle, Consumer<T> consumer) {
    // A new subscriber takes every event buffered while nobody was subscribed. Clearing afterwards
    // means only the first subscriber receives them.
    Subscriber subscriber = new Subscriber(consumer, pendingEvents);
    pendingEvents.clear();

    lifecycle.addObserver(new LifecycleObserver() {
      @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
      public void onCreate() {
        subscribers.add(subscriber);
      }

      @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
      public void onDestroy() {
        subscribers.remove(subscriber);
      }

      @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
      public void onResume() {
        subscriber.active = true;

        // Queued events are replayed in arrival order once the lifecycle resumes.
        while (!subscriber.pending.isEmpty()) {
          subscriber.consumer.accept(subscriber.pending.poll());
        }
      }

      @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
      public void onPause() {
        subscriber.active = false;
      }
    });
  }

  private void deliverToSubscribers(T event) {
    // With no subscribers, events are held until the next observe call takes them.
    if (subscribers.isEmpty()) {
      pendingEvents.add(event);
      return;
    }

    // A copy, as a consumer may observe again and so add a subscriber during delivery.
    for (Subscriber subscriber : new ArrayList<>(subscribers)) {
      if (subscriber.active) {
        subscriber.consumer.accept(event);
      } else {
        // Paused or not-yet-resumed subscribers queue the event for their next resume.
        subscriber.pending.add(event);
      }
    }
  }

  /**
   * One consumer per observe call, with its own queue and an active flag that follows resume and
   * pause.
   */
  public final class Subscriber {
    public final Consumer<T> consumer;
    public final LinkedList<T> pending = new LinkedList<>();
    public boolean active;

    public Subscriber(Consumer<T> consumer, ArrayList<T> initial) {
      this.consumer = consumer;
      this.pending.addAll(initial);
    }
  }
}
