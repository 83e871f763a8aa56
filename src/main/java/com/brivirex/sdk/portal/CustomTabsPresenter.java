package com.brivirex.sdk.portal;

import android.net.Uri;

/**
 * Forwards the requests to present custom tabs to the registered listener.
 */
public class CustomTabsPresenter {

    /** This interface needs to be implemented by whoever wants to observe the requests to present
     * custom tabs. */
    public interface Listener {

        /**
         * The requested actions to brings up the custom tabs.
         *
         * @param uri Uri of the web page that should be opened.
         */
        void onPresentCustomTabs(Uri uri);
    }

    public Listener listener;

    /**
     * A request made while no listener is set is dropped, not queued.
     */
    public void presentCustomTabs(Uri uri) {
        if(listener != null) {
            listener.onPresentCustomTabs(uri);
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }
}
