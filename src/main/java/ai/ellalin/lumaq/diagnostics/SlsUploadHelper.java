/*
 * Moves a diagnostics snapshot into an SLS logstore. bindUploadProcess runs outside the
 * :sls_upload process: it packs the credentials into a Bundle, opens the snapshot read-only, binds
 * SlsUploadService and blocks until the session reports a result. responseFromBundle reverses that
 * packing, and uploadSnapshot creates a producer client, streams the file line by line into
 * size-bounded batches and checks the per-type counts against the expected total. enqueueLogs lets
 * only one batch per callback router be in flight and waits for its delivery before returning.
 */
package ai.ellalin.lumaq.diagnostics;

import ai.ellalin.network.camera.CameraLogStsCredentialsResponse;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import com.aliyun.sls.android.producer.Log;
import com.aliyun.sls.android.producer.LogProducerClient;
import com.aliyun.sls.android.producer.LogProducerConfig;
import com.aliyun.sls.android.producer.LogProducerResult;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONObject;

/** Client-side SLS upload helpers. */
public abstract class SlsUploadHelper {

    public static void applyDefaults(LogProducerConfig config) {
        // Fixed client settings: packets of at most 5 MiB or 4096 logs, a 32 MiB buffer, one
        // sender thread, no persistence, 15 s connect and 30 s send timeouts, and delayed or
        // unauthorized logs dropped.
        config.setTopic("lumaq_mobile_log");
        config.setSource("android");
        config.setPacketLogBytes(5242880);
        config.setPacketLogCount(4096);
        config.setPacketTimeout(100);
        config.setMaxBufferLimit(33554432);
        config.setSendThreadCount(1);
        config.setPersistent(0);
        config.setConnectTimeoutSec(15);
        config.setSendTimeoutSec(30);
        config.setDestroyFlusherWaitSec(15);
        config.setDestroySenderWaitSec(15);
        config.setMaxLogDelayTime(604800);
        config.setDropDelayLog(1);
        config.setDropUnauthorizedLog(1);
    }

    public static LogProducerHandle createClient(
            Context context,
            CameraLogStsCredentialsResponse credentials) throws IOException {
        // Any Throwable from building the config or the client is rethrown as IOException
        // "sls_initialization_failed" with the cause attached.
        try {
            LogProducerConfig config = new LogProducerConfig(
                    context.getApplicationContext(),
                    credentials.logEndpoint,
                    credentials.project,
                    credentials.logstore);
            applyDefaults(config);
            config.resetSecurityToken(
                    credentials.accessKeyId,
                    credentials.accessKeySecret,
                    credentials.securityToken);
            // The same router goes to the client as its callback and into the handle, where
            // enqueueLogs later installs each batch's UploadResult.
            AliyunSlsUserOperationLogUploader$CallbackRouter callbackRouter =
                    new AliyunSlsUserOperationLogUploader$CallbackRouter();
            return new LogProducerHandle(new LogProducerClient(config, callbackRouter, true), callbackRouter);
        } catch (Throwable throwable) {
            throw new IOException("sls_initialization_failed", throwable);
        }
    }

    public static CameraLogStsCredentialsResponse responseFromBundle(Bundle bundle) {
        // Reads the keys written by bindUploadProcess; a missing string stays null and a missing
        // long reads as 0.
        CameraLogStsCredentialsResponse response = new CameraLogStsCredentialsResponse();
        response.accessKeyId = bundle.getString("access_key_id");
        response.accessKeySecret = bundle.getString("access_key_secret");
        response.securityToken = bundle.getString("security_token");
        response.expiration = bundle.getString("expiration");
        response.expiresAt = bundle.getLong("expires_at");
        response.expiresIn = bundle.getLong("expires_in");
        response.serverTime = bundle.getLong("server_time");
        response.regionId = bundle.getString("region_id");
        response.logEndpoint = bundle.getString("log_endpoint");
        response.project = bundle.getString("project");
        response.logstore = bundle.getString("logstore");
        return response;
    }

    /**
     * Uploads one snapshot through the isolated `:sls_upload` process.
     */
    public static DimensionHolder bindUploadProcess(
            Context context,
            CameraLogStsCredentialsResponse credentials,
            SnapshotFile snapshot) throws IOException {
        int expectedEventCount = snapshot.eventCount;
        String process = Application.getProcessName();
        // Refuses to run inside the :sls_upload process; this path is for the binding side only.
        if (process != null && process.endsWith(":sls_upload")) {
            throw new IOException("sls_client_called_from_upload_process");
        }

        Context appContext = context.getApplicationContext();
        Bundle request = new Bundle();
        request.putString("access_key_id", credentials.accessKeyId);
        request.putString("access_key_secret", credentials.accessKeySecret);
        request.putString("security_token", credentials.securityToken);
        request.putString("expiration", credentials.expiration);
        request.putLong("expires_at", credentials.expiresAt);
        request.putLong("expires_in", credentials.expiresIn);
        request.putLong("server_time", credentials.serverTime);
        request.putString("region_id", credentials.regionId);
        request.putString("log_endpoint", credentials.logEndpoint);
        request.putString("project", credentials.project);
        request.putString("logstore", credentials.logstore);
        request.putInt("expected_event_count", expectedEventCount);

        // snapshot.file must be a File here; a segment-id snapshot fails this cast.
        ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(
                (File) snapshot.file, ParcelFileDescriptor.MODE_READ_ONLY);
        // The session owns the descriptor until UploadServiceConnection takes it in
        // onServiceConnected.
        UploadWaiter session = new UploadWaiter(descriptor, expectedEventCount);
        UploadServiceConnection connection = new UploadServiceConnection(request, session);
        Intent intent = new Intent(appContext, SlsUploadService.class);
        boolean bound = false;
        try {
            bound = appContext.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        } catch (Throwable throwable) {
            // On a failed bind the connection never takes the descriptor, so it is closed here
            // before throwing.
            session.closeDescriptor();
            throw new IOException("sls_process_bind_failed", throwable);
        }
        if (!bound) {
            session.closeDescriptor();
            throw new IOException("sls_process_bind_failed");
        }

        try {
            // Blocks until the session succeeds or one of the connection or death callbacks fails
            // it.
            return session.awaitResult();
        } finally {
            // Cleanup runs on success and failure alike: drop the death link, close the
            // descriptor, and unbind while ignoring errors.
            session.unlinkDeathRecipient();
            session.closeDescriptor();
            try {
                appContext.unbindService(connection);
            } catch (Throwable ignored) {
            }
        }
    }

    public static DimensionHolder uploadSnapshot(
            Context context,
            CameraLogStsCredentialsResponse credentials,
            FileInputStream inputStream,
            int expectedEventCount) throws IOException {
        // producer stays null until createClient succeeds, so the cleanup after the catches
        // destroys only a client that was actually created.
        LogProducerHandle producer = null;
        IOException failure;
        try {
            producer = createClient(context, credentials);
            DimensionHolder dimensions = uploadFromStream(
                    producer,
                    inputStream);
            // width carries the user-operation count and height the technical count; for example 3
            // + 7 passes only when expectedEventCount is 10, otherwise the producer is destroyed
            // and sls_event_count_mismatch thrown.
            if (dimensions.width + dimensions.height != expectedEventCount) {
                throw new IOException("sls_event_count_mismatch");
            }
            LogProducerHandle.destroy(producer);
            return dimensions;
        } catch (IOException exception) {
            failure = exception;
        } catch (Throwable throwable) {
            failure = new IOException("sls_upload_failed", throwable);
        }
        if (producer != null) {
            LogProducerHandle.destroy(producer);
        }
        throw failure;
    }

    public static DimensionHolder uploadFromStream(
            LogProducerHandle producer,
            FileInputStream inputStream) throws IOException {
        ArrayList<Log> batch = new ArrayList<>();
        int batchBytes = 0;
        int userOperationCount = 0;
        int technicalDiagnosticCount = 0;
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Each snapshot line is one JSON event; it is tagged with logType and counted by
                // whether featureId is user.operation.
                JSONObject root = new JSONObject(line);
                final boolean userOperation = "user.operation".equals(root.optString("featureId"));
                root.put("logType", userOperation ? "user_operation" : "technical_diagnostic");
                // Size is measured after tagging, as UTF-8 bytes of the serialized JSON.
                final int eventBytes = root.toString().getBytes(StandardCharsets.UTF_8).length;
                // Flushes before adding once the batch holds 1024 logs or this event would push it
                // past 1 MiB; at 1,000,000 bytes a 60,000-byte event starts a new batch, while an
                // oversized event on an empty batch still goes alone.
                if (!batch.isEmpty()
                        && (batch.size() >= 1024
                        || batchBytes + eventBytes > 1048576)) {
                    enqueueLogs(producer, batch);
                    batch.clear();
                    batchBytes = 0;
                }

                Log log = new Log();
                log.putContent(root);
                batch.add(log);
                batchBytes += eventBytes;
                if (userOperation) {
                    userOperationCount++;
                } else {
                    technicalDiagnosticCount++;
                }
            }
            // Sends the remainder; an empty snapshot sends nothing and returns counts of 0 and 0.
            enqueueLogs(producer, batch);
            return new DimensionHolder(userOperationCount, technicalDiagnosticCount);
        } catch (IOException exception) {
            throw exception;
        } catch (Throwable throwable) {
            throw new IOException("sls_snapshot_invalid", throwable);
        }
    }

    public static void enqueueLogs(LogProducerHandle producer, ArrayList<Log> batch) throws IOException {
        if (batch.isEmpty()) {
            return;
        }
        // A fresh UploadResult is installed on the shared router so callbacks reach this batch; a
        // second concurrent batch on the same router fails with sls_upload_already_active.
        UploadResult uploadResult = new UploadResult();
        AliyunSlsUserOperationLogUploader$CallbackRouter callbackRouter = producer.callbackRouter;
        synchronized (callbackRouter) {
            if (callbackRouter.uploadResult != null) {
                throw new IOException("sls_upload_already_active");
            }
            callbackRouter.uploadResult = uploadResult;
        }
        try {
            for (int index = 0; index < batch.size(); index++) {
                // Flush after the last log of the batch.
                LogProducerResult result = producer.producer.addLog(
                        batch.get(index),
                        index == batch.size() - 1 ? 1 : 0);
                if (!result.isLogProducerResultOk()) {
                    throw new IOException("sls_enqueue_failed");
                }
            }
            // Blocks until the router delivers this batch's result; an enqueue failure skips the
            // wait.
            uploadResult.awaitResult();
        } finally {
            synchronized (producer.callbackRouter) {
                // Clears the slot only if it still holds this batch's result, so another batch's
                // registration is never wiped.
                if (producer.callbackRouter.uploadResult == uploadResult) {
                    producer.callbackRouter.uploadResult = null;
                }
            }
        }
    }
}
