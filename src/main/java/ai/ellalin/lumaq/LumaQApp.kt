package ai.ellalin.lumaq

import activity.RouteRuntime
import ai.ellalin.lumaq.diagnostics.DiagnosticsRegistry
import ai.ellalin.lumaq.diagnostics.RelightTaskRunner
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import app.abtest.ABTestOverrides
import app.abtest.ABTestRuntime
import app.abtest.BucketCalculator
import app.abtest.ExperimentAssigner
import app.devicemodel.RelightSyncHelper
import app.prefs.SharedPrefsCache
import app.prefs2.PreferenceStore
import app.push.PushBootstrap
import app.relight.debug.AccountAuthService
import app.relight.MappingFunction
import app.relight.ModelDownloadCoordinator
import app.relight.RelightFeatureGate
import app.util.Logger
import app.util.ThreadPools
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory
import diagnostics.Tracer
import io.flutter.plugin.editing.a_2
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

class LumaQApp : Application() {

    override fun onCreate() {
        super.onCreate()
        // The ":sls_upload" process only runs the upload service, so it sets nothing else up.
        if (getProcessName().endsWith(":sls_upload")) return

        Logger.init(this)
        SharedPrefsCache.prefs = getSharedPreferences("lumaq_shared_prefs", Context.MODE_PRIVATE)

        // The install id and the debug overrides share the "lumaq_ab_test" preferences.
        val abTestStore = PreferenceStore(this, 1)
        val identityProvider = RelightSyncHelper(abTestStore, { UUID.randomUUID().toString() }, Any())
        val overrideStore = a_2(abTestStore, 0)
        ABTestOverrides.runtime = ABTestRuntime(
            ExperimentAssigner(identityProvider, BucketCalculator(), overrideStore, MappingFunction(16)),
            identityProvider,
            overrideStore,
        )

        synchronized(RouteRuntime.instanceLock) {
            RouteRuntime.instance = RouteRuntime(this)
        }
        // Restores the profile of a stored session; the server checks that session after consent.
        AccountAuthService.init(this)
        AccountAuthService.getInstance().syncProfile()
        // Refreshes the cached personal-info policy that the next startup reads.
        ThreadPools.executeNamed("lumaq.startup.policy", RelightTaskRunner(this, 6))
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        DiagnosticsRegistry.onTrimMemory(this, level)
    }

    companion object {
        /** Set once diagnostics have been started after the startup privacy consent. */
        @JvmField
        val diagnosticsStarted = AtomicBoolean(false)

        /**
         * Runs once per process, after consent: installs diagnostics (a log upload on each move to
         * the background), lets the route runtime dispatch buffered links, recovers an unfinished
         * relight model download, refreshes the relight settings and the camera mode catalog, and
         * starts push: the SDK registers this device, and its callback syncs the device to the
         * backend and starts the vendor channel.
         */
        @JvmStatic
        fun initializeDiagnosticsAfterConsent(context: Context) {
            if (!diagnosticsStarted.compareAndSet(false, true)) return
            val appContext = context.applicationContext
            DiagnosticsRegistry.install(appContext, RelightTaskRunner(appContext, 9))
            synchronized(RouteRuntime.instanceLock) { RouteRuntime.instance }?.let { runtime ->
                synchronized(runtime) { runtime.ready = true }
            }
            // Recovery needs the model store that initialize creates.
            ModelDownloadCoordinator.initialize(appContext)
            ThreadPools.executeNamed("relight-model-recovery", RelightTaskRunner(appContext, 4))
            RelightFeatureGate.initialize(appContext)
            ThreadPools.executeNamed("lumaq.camera_mode_catalog", RelightTaskRunner(appContext, 8))
            // The channel LumaQNotificationConfigurer posts every push notification on, at its high priority.
            appContext.getSystemService(NotificationManager::class.java).createNotificationChannel(NotificationChannel("lumaq_alerts_v2",
                appContext.getString(R.string.push_notification_channel_name), NotificationManager.IMPORTANCE_HIGH)
                .apply { description = appContext.getString(R.string.push_notification_channel_description) })
            PushServiceFactory.init(appContext)
            PushBootstrap.bootstrapped.set(true)
            PushBootstrap.deviceRegistrationEnabled.set(true)
            PushBootstrap.registrationRequested.set(true)
            val pushService = PushServiceFactory.getCloudPushService()
            pushService.register(appContext, RelightSyncHelper(Tracer.start(PushBootstrap.deviceRegistrationEvent), appContext, pushService))
            AccountAuthService.getInstance().validateStoredSessionAsync()
        }
    }
}
