/*
 * Holds the shared app connect state in one ValueSubject and exposes it as a Flowable for
 * observers.
 */
package com.brivirex.sdk.internal.store;

import androidx.annotation.NonNull;

import com.brivirex.sdk.internal.model.AppConnectState;
import com.brivirex.sdk.internal.reactive.Flowable;
import com.brivirex.sdk.internal.subjects.ValueSubject;

/**
 * The app connect state, NOT_INITIALIZED until the session is looked up.
 */
public final class StateStore {
    /**
     * An empty builder yields NOT_INITIALIZED with null token fields.
     */
    public final ValueSubject<AppConnectState> stateSubject =
            ValueSubject.createDefault(new AppConnectState(new AppConnectState.SdkStateBuilder()));
    /**
     * Created once, so every subscriber watches this same subject.
     */
    @NonNull
    public final Flowable<AppConnectState> stateObservable = stateSubject.asObservable();
}
