/*
 * Splits a character sequence into strings at each character a Guava CharMatcher matches. split
 * drives a SplitIterator, which the splitter's strategy creates fresh for each input. The iterator
 * walks the input from a moving position and yields the text between separators. It also supports
 * trimming, dropping empty pieces and a piece limit, but the factories here always build splitters
 * that keep empty pieces, trim nothing and use Integer.MAX_VALUE as the limit.
 */
package text;

import com.google.common.base.CharMatcher;
import com.google.common.base.Preconditions;
import com.google.common.collect.AbstractIterator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class TextSplitter {
    private final SplitStrategy strategy;
    private final boolean omitEmpty;
    private final CharMatcher trimmer;
    private final int limit;

    private TextSplitter(SplitStrategy strategy) {
        // Defaults: empty pieces are kept, trimming uses CharMatcher.none(), and Integer.MAX_VALUE
        // means the piece count is effectively unlimited.
        this(strategy, false, CharMatcher.none(), Integer.MAX_VALUE);
    }

    public static TextSplitter onChar(char separator) {
        return TextSplitter.withStrategy(CharMatcher.is(separator));
    }

    /**
     * The strategy takes the matcher's first match at or after start as the separator, and each
     * separator is one character long.
     */
    public static TextSplitter withStrategy(final CharMatcher matcher) {
        Preconditions.checkNotNull(matcher);
        return new TextSplitter(new SplitStrategy(){

            @Override
            public SplitIterator iterator(TextSplitter splitter, CharSequence toSplit) {
                return new SplitIterator(splitter, toSplit){

                    @Override
                    int separatorStart(int start) {
                        return matcher.indexIn(this.input, start);
                    }

                    @Override
                    int separatorEnd(int separatorPosition) {
                        return separatorPosition + 1;
                    }
                };
            }
        });
    }

    private Iterator<String> splitIterator(CharSequence sequence) {
        return this.strategy.iterator(this, sequence);
    }

    /**
     * Returns an unmodifiable list in which leading, adjacent or trailing separators give empty
     * strings. For example, with ',' as the separator, "a,,b" gives [a, , b], "a," gives [a, ] and
     * an empty input gives one empty string.
     */
    public List<String> split(CharSequence sequence) {
        Preconditions.checkNotNull(sequence);
        Iterator iter = this.splitIterator(sequence);
        ArrayList result = new ArrayList();
        while (iter.hasNext()) {
            result.add(iter.next());
        }
        return Collections.unmodifiableList(result);
    }

    private TextSplitter(SplitStrategy strategy, boolean omitEmpty, CharMatcher trimmer, int limit) {
        this.strategy = strategy;
        this.omitEmpty = omitEmpty;
        this.trimmer = trimmer;
        this.limit = limit;
    }

    private static abstract class SplitIterator
    extends AbstractIterator<String> {
        /**
         * Start of the next unread text, or -1 once the input is used up.
         */
        int position = 0;
        final CharMatcher trimmer;
        final boolean omitEmpty;
        /**
         * Count of pieces still allowed; when it reaches 1, the next piece takes the rest of the
         * input.
         */
        int remaining;
        final CharSequence input;

        protected SplitIterator(TextSplitter splitter, CharSequence input) {
            this.trimmer = splitter.trimmer;
            this.omitEmpty = splitter.omitEmpty;
            this.remaining = splitter.limit;
            this.input = input;
        }

        @Override
        protected String computeNext() {
            int end;
            int nextStart = this.position;
            while (this.position != -1) {
                int start;
                end = this.separatorStart(this.position);
                if (end == -1) {
                    end = this.input.length();
                    this.position = -1;
                } else {
                    this.position = this.separatorEnd(end);
                }
                // an empty separator match: step one character further
                if (this.position == nextStart) {
                    this.position = nextStart = this.position + 1;
                    if (nextStart > this.input.length()) {
                        this.position = -1;
                    }
                    continue;
                }
                // Trims matching characters from both ends of the piece [start, end); with the
                // CharMatcher.none() trimmer these splitters use, nothing is removed.
                for (start = nextStart; start < end && this.trimmer.matches(this.input.charAt(start)); ++start) {
                }
                while (end > start && this.trimmer.matches(this.input.charAt(end - 1))) {
                    --end;
                }
                if (this.omitEmpty && start == end) {
                    nextStart = this.position;
                    continue;
                }
                // On the last allowed piece, the rest of the input, separators included, becomes
                // one piece.
                if (this.remaining == 1) {
                    end = this.input.length();
                    this.position = -1;
                    while (end > start && this.trimmer.matches(this.input.charAt(end - 1))) {
                        --end;
                    }
                } else {
                    --this.remaining;
                }
                return this.input.subSequence(start, end).toString();
            }
            return this.endOfData();
        }

        abstract int separatorStart(int start);

        abstract int separatorEnd(int separatorPosition);
    }

    private static interface SplitStrategy {
        Iterator<String> iterator(TextSplitter splitter, CharSequence toSplit);
    }
}
