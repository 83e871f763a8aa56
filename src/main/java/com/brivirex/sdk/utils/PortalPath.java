/*
 * Path strings for portal sign-up, follow-up flow and earnings welcome pages; fields are static
 * but mutable.
 */
package com.brivirex.sdk.utils;

public class PortalPath {

    public static String SIGN_UP_FLOW_PATH = "/sign-up-flow";
    public static String SUBSEQUENT_FLOW_PATH = "/flow";
    public static String EARNINGS_WELCOME_PAGE_PATH = "/earnings/welcome";
}
