/*
 * Formats values for display in one of two ways, picked by mode. Mode 0 reads two groups from a
 * match, parses them as season and episode numbers and builds a star string through
 * Strings.createStarString; any other mode prints a Byte as two uppercase hex digits.
 */
package app.binary;

import java.util.Arrays;
import java.util.List;

import app.text.Strings;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.text.MatchResult;
import kotlin.text.StringsKt;

public final class ValueFormatter implements Function1 {

    public final int mode;

    public ValueFormatter(int mode) {
        this.mode = mode;
    }

    @Override
    public final Object invoke(Object value) {
        switch (mode) {
            case 0: {
                MatchResult match = (MatchResult) value;
                List seasonGroups = match.getGroupValues();
                String seasonText = (String) CollectionsKt.getOrNull(seasonGroups, 1);
                int episodeInt = 0;
                Integer season;
                int seasonInt;
                // A missing or unparsable group becomes 0 instead of failing, for the season and
                // the episode alike.
                if (seasonText != null && (season = StringsKt.toIntOrNull(seasonText)) != null) {
                    seasonInt = season;
                } else {
                    seasonInt = 0;
                }
                List episodeGroups = match.getGroupValues();
                String episodeText = (String) CollectionsKt.getOrNull(episodeGroups, 2);
                if (episodeText != null) {
                    Integer episode = StringsKt.toIntOrNull(episodeText);
                    if (episode != null) {
                        episodeInt = episode;
                    }
                }
                return Strings.createStarString(seasonInt, episodeInt, "시즌", " ★");
            }
            default:
                // Masking with 0xff avoids sign extension, so byte -1 prints "FF" instead of
                // "FFFFFFFF", and byte 10 prints "0A".
                return String.format("%02X",
                        Arrays.copyOf(new Object[]{Integer.valueOf(((Byte) value).byteValue() & 0xff)}, 1));
        }
    }
}
