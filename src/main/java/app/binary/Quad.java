/*
 * The identity read from a character record: the level code, the short id, the player name and
 * the hex id, in that order.
 */
package app.binary;

public final class Quad {
    /** Level code (1 to 128), which Codes.fromCode turns into text. */
    public final Integer first;
    /** Short id from the first two bytes of the account id field. */
    public final Integer second;
    /** Player name. */
    public final String third;
    /** Hex text of the next four bytes of the account id field. */
    public final String fourth;

    public Quad(Integer first, Integer second, String third, String fourth) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }
}
