package text.util;

/**
 * Static helpers that return false or 0 on null or empty input instead of throwing.
 */
public final class CharSequenceUtils {
    /**
     * <p>Checks if the CharSequence contains any character of the search CharSequence.</p>
     *
     * <pre>
     * CharSequenceUtils.contains(null, *)     = false
     * CharSequenceUtils.contains(*, null)     = false
     * CharSequenceUtils.contains("", "")      = false
     * CharSequenceUtils.contains("abc", "")   = false
     * CharSequenceUtils.contains("abc", "a")  = true
     * CharSequenceUtils.contains("abc", "z")  = false
     * </pre>
     *
     * @param seq       the CharSequence to check, may be null
     * @param searchSeq the characters to search for, may be null
     * @return true if any character of the search CharSequence is found,
     * false if not or on <code>null</code> or empty input
     */
    public static boolean contains(CharSequence seq, CharSequence searchSeq) {
        if (searchSeq == null) {
            return false;
        }
        // searchSeq is known non-null here. A null or empty seq is left to containsAnyChar, which
        // returns false.
        return containsAnyChar(seq, toCharArray(searchSeq));
    }

    /**
     * <p>Check if the CharSequence contains any character in the given
     * set of characters.</p>
     * <p/>
     * <p>A <code>null</code> CharSequence will return <code>false</code>.
     * A <code>null</code> or zero length search array will return <code>false</code>.</p>
     *
     * <pre>
     * CharSequenceUtils.containsAnyChar(null, *)                = false
     * CharSequenceUtils.containsAnyChar("", *)                  = false
     * CharSequenceUtils.containsAnyChar(*, null)                = false
     * CharSequenceUtils.containsAnyChar(*, [])                  = false
     * CharSequenceUtils.containsAnyChar("zzabyycdxx",['z','a']) = true
     * CharSequenceUtils.containsAnyChar("zzabyycdxx",['b','y']) = true
     * CharSequenceUtils.containsAnyChar("zzabyycdxx",['z','y']) = true
     * CharSequenceUtils.containsAnyChar("aba", ['z'])           = false
     * </pre>
     *
     * @param cs         the CharSequence to check, may be null
     * @param searchChars the chars to search for, may be null
     * @return the <code>true</code> if any of the chars are found,
     * <code>false</code> if no match or null input
     */
    public static boolean containsAnyChar(CharSequence cs, char[] searchChars) {
        if (isEmpty(cs) || isEmptyArray(searchChars)) {
            return false;
        }
        int csLength = cs.length();
        int searchLength = searchChars.length;
        int csLast = csLength - 1;
        int searchLast = searchLength - 1;
        for (int i = 0; i < csLength; i++) {
            char ch = cs.charAt(i);
            for (int j = 0; j < searchLength; j++) {
                if (searchChars[j] == ch) {
                    // A high surrogate counts only as part of a pair. For searchChars [H, L], a
                    // match needs H in cs directly followed by L, and H followed by any other char
                    // keeps scanning.
                    if (Character.isHighSurrogate(ch)) {
                        // A search array ending in a lone high surrogate matches any occurrence of
                        // it.
                        if (j == searchLast) {
                            // missing low surrogate
                            return true;
                        }
                        // A high surrogate at the end of cs has no partner to compare, so it
                        // cannot match here.
                        if (i < csLast && searchChars[j + 1] == cs.charAt(i + 1)) {
                            return true;
                        }
                    } else {
                        // ch is in the Basic Multilingual Plane
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * <p>Counts how many times the substring appears in the larger String.</p>
     * <p/>
     * <p>A <code>null</code> or empty ("") String input returns <code>0</code>.</p>
     *
     * <pre>
     * CharSequenceUtils.countOccurrences(null, *)       = 0
     * CharSequenceUtils.countOccurrences("", *)         = 0
     * CharSequenceUtils.countOccurrences("abba", null)  = 0
     * CharSequenceUtils.countOccurrences("abba", "")    = 0
     * CharSequenceUtils.countOccurrences("abba", "a")   = 2
     * CharSequenceUtils.countOccurrences("abba", "ab")  = 1
     * CharSequenceUtils.countOccurrences("abba", "xxx") = 0
     * </pre>
     *
     * @param str the CharSequence to check, may be null
     * @param sub the substring to count, may be null
     * @return the number of occurrences, 0 if either CharSequence is <code>null</code>
     */
    public static int countOccurrences(CharSequence str, CharSequence sub) {
        if (isEmpty(str) || isEmpty(sub)) {
            return 0;
        }
        int count = 0;
        int idx = 0;
        while ((idx = indexOf(str, sub, idx)) != -1) {
            count++;
            // Skipping past the whole match counts non-overlapping hits, so "aaa" with "aa" gives
            // 1.
            idx += sub.length();
        }
        return count;
    }

    /**
     * Compares given <code>string</code> to an array of <code>searchStrings</code>,
     * returning true if the <code>string</code> is equal to any of the <code>searchStrings</code>,
     * or if both are <code>null</code>.
     *
     * <pre>
     * CharSequenceUtils.equalsAny(null, (CharSequence[]) null)            = true
     * CharSequenceUtils.equalsAny(null, new CharSequence[]{"abc", "def"})  = false
     * CharSequenceUtils.equalsAny("abc", new CharSequence[]{"abc", "def"}) = true
     * CharSequenceUtils.equalsAny("abc", new CharSequence[]{"ABC", "DEF"}) = false
     * </pre>
     *
     * @param string  to compare, may be <code>null</code>.
     * @param searchStrings an array of strings, may be <code>null</code>.
     * @return true if the string is equal (case-sensitive) to any other element of <code>searchStrings</code>
     */
    public static boolean equalsAny(CharSequence string, CharSequence[] searchStrings) {
        boolean result = false;
        if (string == null && searchStrings == null) {
            result = true;
        }
        if (searchStrings != null) {
            for (CharSequence next : searchStrings) {
                // The element's own equals decides. After a match, result stays true while the
                // loop runs on.
                result = result || next.equals(string);
            }
        }
        return result;
    }

    /**
     * Finds the search sequence in the CharSequence using {@link String#indexOf(String, int)}.
     *
     * @param cs the CharSequence to be processed
     * @param searchChar the CharSequence to be searched for
     * @param start the start index
     * @return the index where the search sequence was found, or -1
     */
    private static int indexOf(CharSequence cs, CharSequence searchChar, int start) {
        // A start index past the end just yields -1, as String.indexOf does.
        return cs.toString().indexOf(searchChar.toString(), start);
    }

    /**
     * <p>Checks if a CharSequence is empty ("") or null.</p>
     *
     * <pre>
     * CharSequenceUtils.isEmpty(null)      = true
     * CharSequenceUtils.isEmpty("")        = true
     * CharSequenceUtils.isEmpty(" ")       = false
     * CharSequenceUtils.isEmpty("bob")     = false
     * CharSequenceUtils.isEmpty("  bob  ") = false
     * </pre>
     *
     * @param cs the CharSequence to check, may be null
     * @return <code>true</code> if the CharSequence is empty or null
     */
    public static boolean isEmpty(CharSequence cs) {
        return cs == null || cs.length() == 0;
    }

    /**
     * <p>Checks if an array of primitive chars is empty or <code>null</code>.</p>
     *
     * @param array the array to test
     * @return <code>true</code> if the array is empty or <code>null</code>
     */
    private static boolean isEmptyArray(char[] array) {
        return array == null || array.length == 0;
    }

    /**
     * cs must be non-null. Empty input gives an empty array, which containsAnyChar treats as no
     * match.
     */
    private static char[] toCharArray(CharSequence cs) {
        if (cs instanceof String) {
            return ((String) cs).toCharArray();
        } else {
            int sz = cs.length();
            char[] array = new char[cs.length()];
            for (int i = 0; i < sz; i++) {
                array[i] = cs.charAt(i);
            }
            return array;
        }
    }
}
