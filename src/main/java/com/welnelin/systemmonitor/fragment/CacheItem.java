/*
 * Holds per-app numbers and the orderings for sorting them. The natural order and
 * ByPercentComparator both put a higher percent first, BySizeComparator and ByLastUsedComparator
 * put a larger size or traffic first, and ByNameComparator sorts names in ascending order.
 */
package com.welnelin.systemmonitor.fragment;

import java.util.Comparator;

public final class CacheItem implements Comparable {
    public String description;
    long trafficBytes;
    long size;
    float percent;
    String packageName;
    String name;

    @Override
    public final int compareTo(Object another) {
        return comparePercent((CacheItem) another);
    }

    public final int comparePercent(CacheItem another) {
        // Negating Float.compare reverses the order, so 80.0 sorts before 20.0.
        return -Float.compare(this.percent, another.percent);
    }

    public static final class BySizeComparator implements Comparator {

        @Override
        public final int compare(Object lhs, Object rhs) {
            CacheItem item1 = (CacheItem) lhs;
            CacheItem item2 = (CacheItem) rhs;

            // Larger size first, e.g. 500 before 200; equal sizes give 0.
            return item1.size < item2.size ? 1 : (item1.size > item2.size ? -1 : 0);
        }
    }

    public static final class ByLastUsedComparator implements Comparator {
        @Override
        public final int compare(Object lhs, Object rhs) {
            CacheItem item1 = (CacheItem) lhs;
            CacheItem item2 = (CacheItem) rhs;

            // Largest traffic first.
            return item1.trafficBytes < item2.trafficBytes ? 1 : (item1.trafficBytes > item2.trafficBytes ? -1 : 0);
        }
    }

    public static final class ByNameComparator implements Comparator {
        @Override
        public final int compare(Object lhs, Object rhs) {
            CacheItem item1 = (CacheItem) lhs;
            CacheItem item2 = (CacheItem) rhs;

            // Case-sensitive String order, so "Zoo" sorts before "apple".
            return item1.name.compareTo(item2.name);
        }
    }

    public static final class ByPercentComparator implements Comparator {
        @Override
        public final int compare(Object lhs, Object rhs) {
            return ((CacheItem) lhs).comparePercent((CacheItem) rhs);
        }
    }
}
