/*
 * Builds display strings from numbers the app parses out of names.
 */
package app.text;

public final class Strings {

    private Strings() {
    }

    /**
     * The label, the season number, the star mark and the episode number in that order;
     * createStarString(3, 2, "시즌", " ★") gives "시즌3 ★2".
     */
    public static String createStarString(int season, int episode, String label, String star) {
        return label + season + star + episode;
    }
}
