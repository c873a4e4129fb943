/*
 * A landmark entry of ZoneTables: a MapPoint together with the region key it is grouped under.
 */
package app.overlay;

public final class AccountDialogListener extends MapPoint {
    /** Region key, spelled as ZoneTables.resolveRegion returns it. */
    public final String region;

    public AccountDialogListener(String kind, String region, String key, float x, float y) {
        super(kind, key, x, y);
        this.region = region;
    }
}
