package com.cyrenia.data.management;

import java.util.stream.IntStream;

public class SupportedIntervals {
    public static int[] getSupportedIntervals() {
        // Milliseconds: 1 s, 1 min, 5 min, 15 min, 1 h. A fresh array is built per call.
        int[] intervals = {1000, 60000, 5 * 60000, 15 * 60000, 60 * 60000};
        return intervals;
    }

    public static boolean isSupportedInterval(int interval) {
        return IntStream.of(getSupportedIntervals()).anyMatch(x -> x == interval);
    }
}
