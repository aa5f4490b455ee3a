// Stand-in for the Aliyun SLS log producer's LogProducerConfig: the destination, credentials and
// batching settings of a producer. The stand-in producer sends nothing, so none of them is used.
package com.aliyun.sls.android.producer;

import android.content.Context;

/**
 * Each setter only stores its value in a field, while the SLS SDK's config hands every setting to
 * its native producer config.
 */
public class LogProducerConfig {
    final Context context;
    final String endpoint;
    final String project;
    final String logstore;
    String topic;
    String source;
    int packetLogBytes;
    int packetLogCount;
    int packetTimeout;
    int maxBufferLimit;
    int sendThreadCount;
    int persistent;
    int connectTimeoutSec;
    int sendTimeoutSec;
    int destroyFlusherWaitSec;
    int destroySenderWaitSec;
    int maxLogDelayTime;
    int dropDelayLog;
    int dropUnauthorizedLog;
    String accessKeyId;
    String accessKeySecret;
    String securityToken;

    public LogProducerConfig(Context context, String endpoint, String project, String logstore) {
        this.context = context;
        this.endpoint = endpoint;
        this.project = project;
        this.logstore = logstore;
    }

    public void setTopic(String topic) { this.topic = topic; }

    public void setSource(String source) { this.source = source; }

    public void setPacketLogBytes(int bytes) { packetLogBytes = bytes; }

    public void setPacketLogCount(int count) { packetLogCount = count; }

    public void setPacketTimeout(int timeoutMs) { packetTimeout = timeoutMs; }

    public void setMaxBufferLimit(int bytes) { maxBufferLimit = bytes; }

    public void setSendThreadCount(int count) { sendThreadCount = count; }

    public void setPersistent(int persistent) { this.persistent = persistent; }

    public void setConnectTimeoutSec(int seconds) { connectTimeoutSec = seconds; }

    public void setSendTimeoutSec(int seconds) { sendTimeoutSec = seconds; }

    public void setDestroyFlusherWaitSec(int seconds) { destroyFlusherWaitSec = seconds; }

    public void setDestroySenderWaitSec(int seconds) { destroySenderWaitSec = seconds; }

    public void setMaxLogDelayTime(int seconds) { maxLogDelayTime = seconds; }

    public void setDropDelayLog(int drop) { dropDelayLog = drop; }

    public void setDropUnauthorizedLog(int drop) { dropUnauthorizedLog = drop; }

    public void resetSecurityToken(String accessKeyId, String accessKeySecret, String securityToken) {
        this.accessKeyId = accessKeyId;
        this.accessKeySecret = accessKeySecret;
        this.securityToken = securityToken;
    }
}
