/*
 * Parses version strings such as "1.2.3-beta" into integer components and a suffix, and orders
 * them. Components are compared position by position, with a missing component counted as zero.
 * Then a version with a suffix ranks below one without, and two suffixes compare as strings.
 */
package com.brivirex.sdk.portal.otaupdate;

import android.text.TextUtils;

import com.brivirex.sdk.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;

public class PortalVersion implements Comparable<PortalVersion> {

    public final ArrayList<Integer> components = new ArrayList<>();
    // the part after the first '-', for example "beta" in "1.0.0-beta"
    public final String suffix;

    public PortalVersion(String version) {
        // Null or empty input leaves no components and an empty suffix, so it compares equal to
        // "0".
        if (TextUtils.isEmpty(version)) {
            suffix = "";
            return;
        }

        // A limit of 2 splits only at the first '-', so "1.0.0-rc-1" keeps "rc-1" as its suffix.
        String[] versionNumberAndSuffix = version.split("-", 2);
        if (versionNumberAndSuffix.length > 1) {
            parseComponents(versionNumberAndSuffix[0]);
            suffix = versionNumberAndSuffix[1];
        } else {
            parseComponents(version);
            suffix = "";
        }
    }

    public final void parseComponents(String version) {
        String[] versionComponents = version.split("\\.");
        for (String component : versionComponents) {
            int value = StringUtils.parseInt(component, 0);
            components.add(value);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PortalVersion that = (PortalVersion) o;
        // Equality follows compareTo, so "1.2" equals "1.2.0".
        return compareTo(that) == 0;
    }

    @Override
    public int hashCode() {
        // trailing zero components are left out, as compareTo ignores them
        int size = components.size();
        while (size > 0 && components.get(size - 1) == 0) {
            size--;
        }
        // The trimmed sublist is hashed as a list, so "1.2" and "1.2.0" share a hash, as equals
        // needs. The suffix can be left out because equal versions always have equal suffixes.
        return Arrays.hashCode(new Object[]{components.subList(0, size)});
    }

    @Override
    public String toString() {
        return "PortalVersion{" +
                "versionComponents=" + components +
                '}';
    }

    @Override
    public int compareTo(PortalVersion o) {
        int length = components.size();
        int remoteLength = o.components.size();
        int maxLength = Math.max(length, remoteLength);

        // Example: 1.10 against 1.9 ties at position 0, then 10 > 9 gives 1; 2.0 against 2 ties
        // throughout, because the missing component counts as 0.
        for (int i = 0; i < maxLength; i++) {
            int local = 0;
            if (i < length) {
                local = components.get(i);
            }
            int remote = 0;
            if (i < remoteLength) {
                remote = o.components.get(i);
            }

            if (local < remote) {
                return -1;
            }
            if (local > remote) {
                return 1;
            }
        }

        boolean localHasSuffix = !TextUtils.isEmpty(suffix);
        boolean remoteHasSuffix = !TextUtils.isEmpty(o.suffix);

        // So 1.0.0-beta ranks below 1.0.0; when both have suffixes, String order decides, and
        // "alpha" ranks below "beta".
        if (localHasSuffix && !remoteHasSuffix) {
            return -1;
        }
        if (!localHasSuffix && remoteHasSuffix) {
            return 1;
        }

        return suffix.compareTo(o.suffix);
    }
}
