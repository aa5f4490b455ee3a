/*
 * Test transport that returns queued raw responses by request path instead of making network
 * calls, and records every request it receives. Responses are queued with enqueue before execute
 * runs; each execute call takes the oldest queued response for its path.
 */
package ai.ellalin.network.camera;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

public final class MockCameraApiTransport implements CameraApiTransport {

    /**
     * One first-in, first-out queue of canned responses per path.
     */
    private final Map<String, Queue<CameraApiRawResponse>> responses = new HashMap<>();

    /**
     * Every request passed to execute, in call order.
     */
    private final List<CameraApiRequest> requests = new ArrayList<>();

    /**
     * Adds to the end of the path's queue, creating the queue the first time the path is used, so
     * two calls for the same path are returned in that order.
     */
    public void enqueue(@NonNull String path, int code, @NonNull String body) {
        Queue<CameraApiRawResponse> queue = responses.get(path);
        if (queue == null) {
            queue = new LinkedList<>();
            responses.put(path, queue);
        }
        queue.add(new CameraApiRawResponse(code, body));
    }

    @NonNull
    @Override
    public CameraApiRawResponse execute(@NonNull CameraApiRequest request)
            throws CameraApiException {
        // The request is recorded before the lookup, so calls that find no response are still
        // recorded.
        requests.add(request);
        Queue<CameraApiRawResponse> queue = responses.get(request.getPath());
        // A path with no queue, or one whose responses are used up, throws an UNKNOWN error naming
        // the path.
        if (queue == null || queue.isEmpty()) {
            throw CameraApiException.of(CameraApiErrorType.UNKNOWN,
                    "Missing mock response for " + request.getPath());
        }
        return queue.remove();
    }

    @NonNull
    public List<CameraApiRequest> getRequests() {
        // Returns the live list, not a copy, so later calls show up in it.
        return requests;
    }
}
