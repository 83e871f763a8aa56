package com.brivirex.sdk;

/**
 * Only the listener is exposed here, and show and dismiss are reported through PresenterListener.
 */
public interface Presenter {

    /**
     * Set the presenter listener
     *
     * @param listener The presenter listener
     */
    void setListener(PresenterListener listener);

}
