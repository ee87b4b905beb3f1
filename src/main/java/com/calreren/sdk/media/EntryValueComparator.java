/*
 * Compares two map entries by the natural ordering of their values, so sorting a list of entries
 * orders them by ascending value.
 */
package com.calreren.sdk.media;

import java.util.Comparator;
import java.util.Map;

final class EntryValueComparator implements Comparator<Object> {
    @Override
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public int compare(Object a, Object b) {
        return ((Comparable) ((Map.Entry) (a)).getValue())
            .compareTo(((Map.Entry) (b)).getValue());
    }
}
