/*
 * Five constants in a fixed declaration order, which also fixes their ordinal values.
 */
package app.binary;

public enum LogTopic {
    GENERAL,
    DISPLAY_SOUND,
    PROCESSING,
    KEYWORD,
    DISCORD;
}
