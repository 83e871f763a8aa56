/*
 * Names UTF-8 as the single shared charset constant.
 */
package com.brivirex.sdk.internal.text;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class Encoding {
    public static final Charset CHARSET = StandardCharsets.UTF_8;

    private Encoding() {}
}
