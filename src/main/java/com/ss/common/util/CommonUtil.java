package com.ss.common.util;

import java.util.Random;

public class CommonUtil {

    private static final Random RANDOM = new Random();

    /**
     * A random int in [min, max); min when the range is empty.
     */
    public static int getRandom(int max, int min) {
        if (max <= min) {
            return min;
        }
        return min + RANDOM.nextInt(max - min);
    }
}
