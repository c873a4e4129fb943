/*
 * Stores saved battle records as JSON files in the region's snapshot folder under the app's files
 * directory (filesDir/dps_snapshots, or dps_snapshots_tw / _jp for the other regions), one .json
 * file per record, and reads them back by file name.
 */
package app.binary;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;

public final class DpsSnapshots {
    private DpsSnapshots() {
    }

    /**
     * Reads the record saved under fileName in the snapshot folder, or returns null when the file
     * is missing, unreadable or not a JSON object.
     */
    public static JSONObject loadSnapshot(Context context, String fileName) {
        try {
            File file = new File(snapshotDir(context), fileName);
            return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Writes the record to a new file named after the current time (dps_<millis>.json) in the
     * snapshot folder, creating the folder when needed, and returns the file.
     */
    public static File saveSnapshot(Context context, JSONObject snapshot) throws IOException {
        File dir = snapshotDir(context);
        // A folder that cannot be made shows up as the FileOutputStream's own exception.
        dir.mkdirs();
        File file = new File(dir, "dps_" + System.currentTimeMillis() + ".json");
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(snapshot.toString().getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    // The same folder ConfirmDialogListener deletes from.
    private static File snapshotDir(Context context) {
        return new File(context.getFilesDir(), RegionConfig.regionSuffix("dps_snapshots"));
    }
}
