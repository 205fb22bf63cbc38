package B4;

import kotlin.text.StringsKt;

/**
 * String helpers, handed on to Kotlin's standard library.
 */
public final class k_2 {
    private k_2() {
    }

    /**
     * Whether text contains other, ignoring case when ignoreCase is true.
     */
    public static boolean c(String text, String other, boolean ignoreCase) {
        return StringsKt.contains(text, other, ignoreCase);
    }

    /**
     * Index of needle in text from startIndex, or -1. Bit 4 of mask marks ignoreCase as not given,
     * so its default, false, is used.
     */
    public static int f(int startIndex, int mask, String text, String needle, boolean ignoreCase) {
        if ((mask & 4) != 0) {
            ignoreCase = false;
        }
        return StringsKt.indexOf(text, needle, startIndex, ignoreCase);
    }
}
