package com.calreren.sdk.style;

import com.calreren.sdk.media.Helpers;
import com.calreren.sdk.media.StringUtils;

/**
 * Key of one or two strings. toString gives "first,second", or just first when second is null or
 * empty, so of("a", "") prints as "a".
 */
public class CompositeKey {

    private String first = null;
    private String second = null;
    private String combined = null;

    static {
        CompositeKey.class.getSimpleName();
    }

    private CompositeKey(String first, String second) {
        this.first = first;
        this.second = second;

        if (StringUtils.isNotEmpty(this.second)) {
            combined = this.first + "," + this.second;
        } else {
            combined = this.first;
        }
    }

    public static CompositeKey of(String first, String second) {
        return new CompositeKey(first, second);
    }

    public final String getFirst() {
        return this.first;
    }

    public final String getSecond() {
        return this.second;
    }

    // Names the callers use: first is the scene id, second the element (content) id.

    /**
     * first must match with the Helpers.textEquals flag true. second is compared only when either side has a
     * non-empty second, so null and "" count as equal. A null argument gives false.
     */
    public final boolean matches(CompositeKey to) {
        boolean result = true;
        if (!(to != null && Helpers.textEquals(this.first, to.first, true))) {
            result = false;
        } else if (StringUtils.isNotEmpty(this.second) || StringUtils.isNotEmpty(to.second)) {
            result = Helpers.textEquals(this.second, to.second, true);
        }

        return result;
    }

    @Override
    public String toString() {
        return this.combined;
    }
}
