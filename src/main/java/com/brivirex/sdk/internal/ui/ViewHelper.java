package com.brivirex.sdk.internal.ui;

import android.view.View;

import androidx.annotation.NonNull;

public final class ViewHelper {

    private ViewHelper() {
    }

    /**
     * Runs the action at once when the view already has its size, otherwise once, after its next
     * layout.
     */
    public static void runWhenLaidOut(@NonNull View view, @NonNull Runnable action) {
        if (view.isLaidOut() && !view.isLayoutRequested()) {
            action.run();
            return;
        }
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                v.removeOnLayoutChangeListener(this);
                action.run();
            }
        });
    }
}
