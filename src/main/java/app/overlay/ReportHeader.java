/*
 * Immutable report header whose text fields are normalized in the constructor.
 */
package app.overlay;

public final class ReportHeader {
    public final String title;
    public final int width;
    public final int height;
    public final int cp;
    public final boolean secure;
    public final String subtitle;

    public ReportHeader(int width, int height, int cp, String title, String subtitle, boolean secure) {
        // A null or blank title falls back to the built-in default; any other title is trimmed.
        this.title = title != null && !title.trim().isEmpty() ? title.trim() : "제작대";
        this.width = width;
        this.height = height;
        this.cp = cp;
        this.secure = secure;
        // subtitle must be non-null, since it is trimmed without a check.
        this.subtitle = subtitle.trim();
    }
}
