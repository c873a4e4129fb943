/*
 * The six tabs, fixed in declaration order, which their ordinal values follow.
 */
package app.binary;

public enum MainTab {
    STATUS,
    COMBAT,
    BUFF,
    ACCOUNT,
    NOTIFICATION,
    SETTINGS
}
