package com.brivirex.sdk.utils;

import android.content.Context;

/**
 * Exceptions implementing this have their message shown to users by ExceptionToUserMessage.
 */
public interface ExceptionWithUserMessage {

    /**
     * Provides locale specific message based on current locale from the context.
     */
    String getLocalizedMessage(Context context);
}
