/*
 * Fixed list of the five supported collection intervals from CollectionServiceConstants, with a
 * membership check over that list.
 */
package com.cyrenia.data.management;

import java.util.stream.IntStream;

public class SupportedIntervals {
    public static int[] getSupportedIntervals() {
        return new int[] {CollectionServiceConstants.ONE_SECOND, CollectionServiceConstants.ONE_MINUTE,
                CollectionServiceConstants.FIVE_MINUTE, CollectionServiceConstants.FIFTEEN_MINUTE,
                CollectionServiceConstants.ONE_HOUR};
    }

    public static boolean isSupportedInterval(int interval) {
        // Builds a fresh array on each call and compares values, so any interval not equal to one
        // of the five constants returns false.
        return IntStream.of(getSupportedIntervals()).anyMatch(x -> x == interval);
    }
}
