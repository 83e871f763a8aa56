/*
 * Turns a throwable into text to show the user: the exception's own localized message when it
 * implements ExceptionWithUserMessage, otherwise a string resource, by default the general error.
 */
package com.brivirex.sdk.utils;

import android.content.Context;

import com.brivirex.sdk.R;

public class ExceptionToUserMessage {

    public static String convert(Throwable e, Context context) {
        return convert(e, context, R.string.error_general);
    }

    public static String convert(Throwable e, Context context, int defaultMessageId) {
        // unwrap a CompletionException to the exception it carries
        if (e.getCause() != null &&
                "java.util.concurrent.CompletionException".equals(e.getClass().getName())) {
            e = e.getCause();
        }

        return e instanceof ExceptionWithUserMessage ?
                ((ExceptionWithUserMessage) e).getLocalizedMessage(context) :
                context.getString(defaultMessageId);
    }
}
