/*
 * Carries a callback reply as public mutable fields and reports the fixed message type code 4105
 * through the MessageBase contract; toString dumps the command, content, package, response code
 * and mini-program package.
 */
package app.callback;

import app.image.ComposeUtils;

import message.MessageBase;

public final class CallBackResult extends MessageBase {
    public int command;
    public String content;
    public int responseCode;
    public String appPackage;
    public String miniProgramPkg;
    public String extraInfo;
    public String extraData;

    @Override // message.MessageBase
    public final int getType() {
        return 4105;
    }

    public final String toString() {
        // Register ID and SDK version are written as fixed text, not read from fields, and
        // extraInfo and extraData are left out.
        StringBuilder sb = new StringBuilder("CallBackResult{, mRegisterID='null', mSdkVersion='null', mCommand=");
        sb.append(this.command);
        sb.append("', mContent='");
        sb.append(this.content);
        sb.append("', mAppPackage=");
        sb.append(this.appPackage);
        sb.append("', mResponseCode=");
        sb.append(this.responseCode);
        sb.append(", miniProgramPkg=");
        return ComposeUtils.appendAndClose(sb, this.miniProgramPkg, '}');
    }
}
