/*
 * Names the three portal sources and the string stored for each one. fromValue maps null or any
 * unknown string to EMBEDDED, so a missing setting means the bundled portal.
 */
package com.brivirex.sdk.portal.otaupdate;

public enum PortalVariant {

    EMBEDDED("embedded"),
    GREEN("portal-green"),
    BLUE("portal-blue");

    public final String value;

    PortalVariant(String value) {
        this.value = value;
    }

    public static PortalVariant fromValue(String value) {
        if (GREEN.getValue().equals(value)) {
            return GREEN;
        } else {
            if (BLUE.getValue().equals(value)) {
                return BLUE;
            } else {
                return EMBEDDED;
            }
        }
    }

    public String getValue() {
        return value;
    }
}
