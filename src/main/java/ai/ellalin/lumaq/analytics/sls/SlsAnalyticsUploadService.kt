package ai.ellalin.lumaq.analytics.sls

import ai.ellalin.lumaq.diagnostics.LogProducerHandle
import ai.ellalin.lumaq.diagnostics.SlsUploadHelper
import ai.ellalin.network.camera.CameraLogStsCredentialsResponse
import analytics.sls.AuthorizationCheck
import analytics.sls.AuthorizationService
import analytics.sls.DiskCache
import analytics.sls.EventSerializer
import analytics.sls.UploadCallback
import analytics.sls.UploadProducer
import analytics.sls.UploadServiceStub
import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import android.os.ParcelFileDescriptor
import android.os.RemoteException
import com.aliyun.sls.android.producer.Log
import java.io.FileInputStream
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

/**
 * Uploads analytics batches to SLS in its own process. The app hands it one batch file at a time
 * through [UploadServiceStub]; one upload runs at a time.
 */
class SlsAnalyticsUploadService : Service() {
    /** Set while an upload runs. */
    @JvmField
    val uploading = AtomicBoolean()

    /** Owner and epoch of the running upload; an acknowledge from that owner cancels it. */
    @Volatile
    @JvmField
    var owner: String? = null

    @Volatile
    @JvmField
    var epoch: Long = 0L

    @Volatile
    @JvmField
    var producer: UploadProducer? = null

    @JvmField
    var pendingRequest: Bundle? = null

    @JvmField
    var pendingInput: ParcelFileDescriptor? = null

    private val binder = UploadServiceStub(this)

    override fun onBind(intent: Intent?): IBinder = binder

    /**
     * Checks the batch against the request (size, hash, record count), asks the app whether the
     * batch may still go, then sends each record as one log. Returns 0 when every log was sent,
     * 10 when the app no longer authorizes the batch, and 8 on any other failure.
     */
    fun performUpload(request: Bundle, input: ParcelFileDescriptor?, auth: AuthorizationService): Int {
        pendingRequest = request
        pendingInput = input
        val batchOwner = request.getString("owner")
        val batchEpoch = request.getLong("epoch")
        val batchId = request.getString("batch")
        owner = batchOwner
        epoch = batchEpoch
        val bytes = FileInputStream(input!!.fileDescriptor).readBytes()
        if (bytes.size != request.getInt("bytes") || DiskCache.sha256Hex(bytes) != request.getString("hash")) {
            return 8
        }
        val records = String(bytes, Charsets.UTF_8).split('\n').filter { it.isNotEmpty() }
        if (records.size != request.getInt("count")) {
            return 8
        }
        if (!AuthorizationCheck(auth, batchOwner, batchEpoch, batchId).asBoolean) {
            return 10
        }
        val credentials = EventSerializer.GSON.fromJson(
            request.getString("credentials"),
            CameraLogStsCredentialsResponse::class.java,
        )
        val handle = SlsUploadHelper.createClient(this, credentials)
        producer = UploadProducer(handle)
        try {
            SlsUploadHelper.enqueueLogs(handle, records.mapTo(ArrayList()) { Log().apply { putContent(JSONObject(it)) } })
        } finally {
            producer = null
            LogProducerHandle.destroy(handle)
        }
        return 0
    }

    companion object {
        /** Version of the upload protocol between the app and this service. */
        const val VERSION = 1

        /**
         * Answers the app with the batch fields of [request] and a status: "OK" for code 0,
         * otherwise the code. A dead caller is ignored.
         */
        @JvmStatic
        fun deliverResult(callback: UploadCallback?, request: Bundle?, code: Int) {
            val result = Bundle()
            if (request != null) {
                result.putString("owner", request.getString("owner"))
                result.putLong("epoch", request.getLong("epoch"))
                result.putString("batch", request.getString("batch"))
                result.putString("hash", request.getString("hash"))
                result.putInt("count", request.getInt("count"))
            }
            result.putString("status", if (code == 0) "OK" else code.toString())
            try {
                callback?.onResult(result)
            } catch (e: RemoteException) {
            }
        }
    }
}
