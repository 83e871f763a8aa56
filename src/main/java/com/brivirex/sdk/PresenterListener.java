/*
 * Callbacks for the portal being shown and dismissed, registered through Presenter.setListener.
 */
package com.brivirex.sdk;

public interface PresenterListener {

    void onPortalShow();
    void onPortalDismiss();
}
