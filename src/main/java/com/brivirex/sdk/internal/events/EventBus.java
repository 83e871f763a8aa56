package com.brivirex.sdk.internal.events;

import com.brivirex.sdk.internal.common.ViewModelEventBus;

/** The event bus a ViewModel exposes to its screen. */
public class EventBus<T> extends ViewModelEventBus<T> {
}
