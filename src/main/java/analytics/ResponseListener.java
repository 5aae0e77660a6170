package analytics;

import java.io.IOException;
import java.util.Map;

/** Receives the outcome of an upload request. */
public interface ResponseListener {

    /**
     * headers is keyed by Object, so callers must not assume String keys.
     */
    void onResponse(String url, int status, IOException error, byte[] body, Map<Object, Object> headers);
}
