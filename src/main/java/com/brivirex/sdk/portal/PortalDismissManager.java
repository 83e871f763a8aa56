/*
 * Passes a dismissal request and its reason string to the single registered listener, or does
 * nothing when no listener is set.
 */
package com.brivirex.sdk.portal;

/**
 * This class is responsible for dismissing the portal.
 */
public class PortalDismissManager {

    public interface DismissListener {
        void onDismiss(String reason);
    }

    public DismissListener listener = null;

    public void setListener(DismissListener listener) {
        this.listener = listener;
    }

    public void dismiss(String reason) {
        // Reading the field once into a local means a listener cleared between the check and the
        // call cannot cause a null dereference.
        DismissListener listener = this.listener;
        if (listener != null) {
            listener.onDismiss(reason);
        }
    }
}
