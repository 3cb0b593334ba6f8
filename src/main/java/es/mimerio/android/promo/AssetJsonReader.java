/*
 * Loads a whole asset file into memory and parses it as one JSON object. Read and parse failures
 * both become ApiException with code -1 and the path in the message, so callers such as the line
 * data load handle a single exception type.
 */
package es.mimerio.android.promo;

import android.content.Context;

import es.mimerio.android.request.exception.ApiException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads JSON files shipped in the app's assets.
 */
public class AssetJsonReader {

    /**
     * A missing, unreadable or malformed file throws ApiException with code -1.
     */
    public static JSONObject readJson(Context context, String path) throws ApiException {
        // try-with-resources closes the asset stream on success and on failure.
        try (InputStream in = context.getAssets().open(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            // Copies in 8 KB chunks until read returns -1 at the end of the stream.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // Decoded as UTF-8; a file whose top level is an array rather than an object fails
            // with JSONException.
            return new JSONObject(out.toString("UTF-8"));
        } catch (IOException | JSONException e) {
            throw new ApiException(-1, path + ": " + e.getMessage());
        }
    }
}
