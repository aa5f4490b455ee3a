// Stand-in for the Aliyun SLS log producer's LogProducerHttpTool: the types through which the app
// can carry the producer's HTTP requests. The stand-in producer sends nothing, so it makes no
// requests.
package com.aliyun.sls.android.producer;

import java.util.List;
import java.util.Map;

public final class LogProducerHttpTool {
    private LogProducerHttpTool() {
    }

    public interface NetworkInterface {
        /** headers holds name/value pairs in consecutive slots. */
        NetworkResponse send(String url, String method, String[] headers, byte[] body);
    }

    public static class NetworkResponse {
        public int statusCode;
        public Map<String, List<String>> headers;
        public String errorMessage;
    }
}
