/*
 * Supplier that performs one step of the QT SDK setup, chosen by action. Action 0 pre-initializes
 * on the main thread with automatic collection turned off, and action 1 runs full initialization
 * and checks its status. Any other value enables the SDK. QtProvider calls action 0 from prepare,
 * and actions 1 and 2 from initialize.
 */
package app.analytics;

import android.app.Application;
import android.os.Looper;

import com.quick.qt.analytics.QtTrackAgent;
import com.quick.qt.commonsdk.QtConfigure;

import app.relight.RelightApiClient;

import java.util.function.Supplier;

public final class ProviderInitTask implements Supplier {
    public final int action;
    public final QtProvider provider;

    public ProviderInitTask(QtProvider provider, int action) {
        this.action = action;
        this.provider = provider;
    }

    @Override
    public final Object get() {
        switch (this.action) {
            case 0: {
                io.flutter.plugin.editing.a_2 hostContext = this.provider.hostContext;
                RelightApiClient config = this.provider.config;
                // Pre-initialization is only allowed on the main thread.
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    return new InitResult(ResultCode.PREPARATION_FAILED);
                }
                QtConfigure.setCustomDomain("https://quickaplus-he-api-cn-shanghai.aliyuncs.com", null);
                QtConfigure.setLogEnabled(false);
                QtConfigure.preInit((Application) hostContext.b_4, "YOUR_QT_APP_KEY", config.baseUrl);
                // Automatic activity page, fragment page, auto event and exposure collection are
                // turned off, along with the SDK monitor, before success is returned.
                QtTrackAgent.disableActivityPageCollection();
                QtTrackAgent.enableFragmentPageCollection(false);
                QtTrackAgent.setAutoEventEnabled(false);
                QtTrackAgent.disableExposureCollection();
                QtConfigure.enableSDKMonitor(false);
                return InitResult.SUCCESS;
            }
            case 1: {
                io.flutter.plugin.editing.a_2 hostContext = this.provider.hostContext;
                RelightApiClient config = this.provider.config;
                QtConfigure.init((Application) hostContext.b_4, "YOUR_QT_APP_KEY", config.baseUrl, 1, "");
                // Success depends on QtConfigure.getInitStatus after init, not merely on init
                // returning normally.
                return QtConfigure.getInitStatus() ? InitResult.SUCCESS : new InitResult(ResultCode.INITIALIZATION_FAILED);
            }
        }
        QtTrackAgent.enableSDK();
        return InitResult.SUCCESS;
    }
}
