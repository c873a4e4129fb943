/*
 * One regular-expression match, whose group values are built on first use and kept in c.
 */
package k2;

import java.util.regex.MatchResult;

public final class e_2 {

    /**
     * The match whose groups are read.
     */
    public final MatchResult a;

    /**
     * The match's group values; null until a caller first creates them.
     */
    public d_2 c;

    public e_2(MatchResult match) {
        this.a = match;
    }
}
