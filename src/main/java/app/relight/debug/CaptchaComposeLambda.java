/*
 * Lets one Compose restart lambda class serve two composables, picked by the constructor used. The
 * String constructor (mode 0) draws a login action dialog, and the captcha constructor (mode 1)
 * draws the captcha verification overlay. invoke takes the Composer plus an Integer it only
 * checks. It then forwards the stored values, with the lowest bit of the relevant flag word set.
 */
package app.relight.debug;

import ai.ellalin.network.camera.CameraAuthResponses;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class CaptchaComposeLambda implements Function2 {
    public final int mode;
    /**
     * In mode 0 the Object fields captcha, onSubmit, onCancel and onSuccess hold the first to
     * fourth strings in that order, whatever their names say. invoke casts them by mode, so a
     * field's type depends on which constructor filled it.
     */
    public final Object captcha;
    public final Object onSubmit;
    public final Function0 onRefresh;
    public final Function0 onDismiss;
    public final Object onCancel;
    /**
     * Mode 0 uses this as the compose flags and passes extraFlags as a plain argument.
     */
    public final int changedFlags;
    public final Object onSuccess;
    public final int extraFlags;

    public CaptchaComposeLambda(CameraAuthResponses.Captcha captcha, Function1 onSubmit, Function0 onRefresh, Function0 onDismiss, Function0 onCancel, int changedFlags, Function0 onSuccess, int extraFlags) {
        this.mode = 1;
        this.captcha = captcha;
        this.onSubmit = onSubmit;
        this.onRefresh = onRefresh;
        this.onDismiss = onDismiss;
        this.onCancel = onCancel;
        this.changedFlags = changedFlags;
        this.onSuccess = onSuccess;
        this.extraFlags = extraFlags;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        switch (this.mode) {
            case 0:
                ((Integer) obj2).getClass();
                // Example: changedFlags 6 becomes 7 before updateChangedFlags runs.
                int updateChangedFlags = RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1);
                LoginAgreementDialogsKt.LoginActionDialog((String) this.captcha, (String) this.onSubmit, (String) this.onCancel, (String) this.onSuccess, this.onRefresh, this.onDismiss, (Composer) obj, updateChangedFlags, this.extraFlags);
                return Unit.INSTANCE;
            default:
                ((Integer) obj2).intValue();
                // In this mode changedFlags is passed through as an argument and extraFlags carries the compose flags
                SmsLoginScreenKt.CaptchaVerificationOverlay((CameraAuthResponses.Captcha) this.captcha, (Function1) this.onSubmit, this.onRefresh, this.onDismiss, (Function0) this.onCancel, this.changedFlags, (Function0) this.onSuccess, (Composer) obj, RecomposeScopeImplKt.updateChangedFlags(this.extraFlags | 1));
                return Unit.INSTANCE;
        }
    }

    /**
     * Mode 0 constructor: the second string goes to onSubmit, and the third and fourth go to
     * onCancel and onSuccess.
     */
    public CaptchaComposeLambda(String str, String str2, String str3, String str4, Function0 function0, Function0 function02, int changedFlags, int extraFlags) {
        this.mode = 0;
        this.captcha = str;
        this.onSubmit = str2;
        this.onCancel = str3;
        this.onSuccess = str4;
        this.onRefresh = function0;
        this.onDismiss = function02;
        this.changedFlags = changedFlags;
        this.extraFlags = extraFlags;
    }
}
