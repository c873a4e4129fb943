/*
 * Turns a job code into the job's name through the job name table that GameDataLoader publishes.
 */
package app.binary;

public final class Codes {
    private Codes() {
    }

    /**
     * The name published for the job code, or null when the table has no entry for it (or is not
     * loaded).
     */
    public static String fromCode(int code) {
        synchronized (GameDataLoader.lock) {
            return (String) GameDataLoader.jobNames.get(String.valueOf(code));
        }
    }
}
