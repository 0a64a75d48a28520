/*
 * Static helpers for rounding and printing floats, drawing integers in a closed range from one
 * shared generator, and splitting strings on a literal separator.
 */
package ru.belnotra.cardsdk.util;

import java.util.Random;
import java.util.Vector;

public class Utilites {
    private static Random random;

    static {
        random = new Random();
    }

    /**
     * Adds 0.5 and truncates: round(1.25f, 10) gives 13 / 10 = 1.3, but -1.25 gives -12 / 10 =
     * -1.2.
     */
    public static float round(float data, int format) {
        return (float) (int) (data * (float) format + 0.5F) / (float) format;
    }

    public static String getString(float data) {
        if (data % 1.0F != 0.0F)
            return String.valueOf(data);
        else
            return String.valueOf((int) data);
    }

    /**
     * Inclusive of both ends: rnd(1, 6) takes nextInt() % 6, which lies in -5..5, so its absolute
     * value plus 1 lies in 1..6.
     */
    public static int rnd(int min, int max) {
        return Math.abs(random.nextInt() % (max + 1 - min)) + min;
    }

    /**
     * Reseeds the shared generator, so a given seed always gives the same value and also fixes
     * later unseeded results.
     */
    public static int rnd(int min, int max, int seed) {
        random.setSeed(seed);
        return Math.abs(random.nextInt() % (max + 1 - min)) + min;
    }

    public static int rnd(int min, int max, long seed) {
        random.setSeed(seed);
        return Math.abs(random.nextInt() % (max + 1 - min)) + min;
    }

    /**
     * Keeps empty pieces between separators but drops one after a trailing separator, so "a,,b,"
     * gives a, an empty string and b. Empty input gives one empty element.
     */
    public static String[] split(String str, String sep)
            throws NullPointerException {
        if (str == null || sep == null) {
            throw new NullPointerException();
        }
        Vector<String> v = new Vector<>();
        String[] ret;
        if (str.length() > 0) {
            int beginIndex = 0;
            int endIndex = str.indexOf(sep, 0);
            while (endIndex > -1) {
                v.addElement(str.substring(beginIndex, endIndex));
                beginIndex = endIndex + sep.length();
                endIndex = str.indexOf(sep, beginIndex);
            }
            if (beginIndex < str.length()) {
                v.addElement(str.substring(beginIndex, str.length()));
            }
            ret = new String[v.size()];
            v.copyInto(ret);
        } else {
            ret = new String[]{str};
        }
        return ret;
    }
}
