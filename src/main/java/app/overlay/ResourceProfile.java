/*
 * The expected-use profile of one owner's resources, kept by the capture service in
 * resourceProfiles by owner id and passed to CaptureService.expectedTotal.
 */
package app.overlay;

public final class ResourceProfile {
}
