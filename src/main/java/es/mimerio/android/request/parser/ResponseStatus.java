package es.mimerio.android.request.parser;

import es.mimerio.android.request.json.JsonUtils;

import org.json.JSONObject;

/**
 * The status every API reply carries: "code" (0 when ok, -1 when missing) and "message".
 */
public class ResponseStatus {

    private int code;
    private String message;

    public ResponseStatus(JSONObject json) {
        // A missing or non-numeric code gives -1, which callers treat as an error because it is
        // not 0.
        code = JsonUtils.getInt(json, "code"); //$NON-NLS-1$
        // Null when the key is missing or holds JSON null.
        message = JsonUtils.getString(json, "message"); //$NON-NLS-1$
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

}
