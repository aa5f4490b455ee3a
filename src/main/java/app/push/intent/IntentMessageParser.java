/*
 * Turns an incoming Intent into a message object; parserType, fixed at construction, picks which
 * of three message kinds an instance builds. parseMessage compares the message type code with the
 * codes its kind accepts and returns null on a mismatch. When the code matches, it decrypts each
 * string extra through ImageUtils.decryptString. Exceptions during parsing are logged, not thrown.
 * The notification kind also sends a forward statistic through LumaUtils.sendStatisticsViaMcs
 * whether or not parsing succeeded.
 */
package app.push.intent;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import app.callback.CallBackResult;
import app.imaging.ImageUtils;
import app.imaging.RelightSupport;
import message.EnhancedDataMessage;
import message.ForwardMessage;
import message.MessageBase;
import message.NotificationMessage;
import app.lumaq.support.LumaUtils;

public final class IntentMessageParser {

    /**
     * 0 builds a CallBackResult, 1 a NotificationMessage, and any other value an
     * EnhancedDataMessage.
     */
    public final int parserType;

    public IntentMessageParser(int i) {
        this.parserType = i;
    }

    /**
     * i is the incoming message type code. The result is null when i does not match the kind, and
     * also for kinds 1 and other when parsing threw.
     */
    public final MessageBase parseMessage(int i, Context context, Intent intent) {
        NotificationMessage notificationMessage;
        MessageBase enhancedDataMessage;
        switch (this.parserType) {
            case 0:
                CallBackResult callBackResult = null;
                // The object is created before any field is parsed, so a failure part way through
                // still returns a partly filled result instead of null.
                if (4105 == i) {
                    try {
                        callBackResult = new CallBackResult();
                        // Preset to -2, so if parsing command or code throws, responseCode keeps
                        // -2.
                        callBackResult.responseCode = -2;
                        callBackResult.command = Integer.parseInt(ImageUtils.decryptString(intent.getStringExtra("command")));
                        callBackResult.responseCode = Integer.parseInt(ImageUtils.decryptString(intent.getStringExtra("code")));
                        callBackResult.content = ImageUtils.decryptString(intent.getStringExtra("content"));
                        // The decrypted appKey and appSecret values are discarded.
                        ImageUtils.decryptString(intent.getStringExtra("appKey"));
                        ImageUtils.decryptString(intent.getStringExtra("appSecret"));
                        callBackResult.appPackage = ImageUtils.decryptString(intent.getStringExtra("appPackage"));
                    } catch (Exception e) {
                        RelightSupport.logMcsDebug("OnHandleIntent--" + e.getMessage());
                    } finally {
                        RelightSupport.logMcsDebugWithTag("a", "parseMessageByIntent() finally will get miniProgramPkg");
                        if (callBackResult != null) {
                            try {
                                RelightSupport.logMcsDebugWithTag("a", "parseMessageByIntent() miniProgramPkg : message is not null and will get miniProgramPkg from intent .");
                                callBackResult.miniProgramPkg = intent.getStringExtra("miniProgramPkg");
                                RelightSupport.logMcsDebug("OnHandleIntent-message:" + callBackResult.toString());
                            } catch (Exception e2) {
                                RelightSupport.logMcsDebug("OnHandleIntent--" + e2.getMessage() + " ");
                            }
                        }
                    }
                }
                return callBackResult;
            case 1:
                notificationMessage = null;
                // Three type codes share the notification parsing.
                if (4103 == i || 4098 == i || 4108 == i) {
                    try {
                        NotificationMessage notificationMessage2 = new NotificationMessage();
                        // Preset to empty so that taskId has a value even if decryption of taskID
                        // throws.
                        notificationMessage2.taskId = "";
                        notificationMessage2.messageId = ImageUtils.decryptString(intent.getStringExtra("messageID"));
                        notificationMessage2.taskId = ImageUtils.decryptString(intent.getStringExtra("taskID"));
                        notificationMessage2.globalId = ImageUtils.decryptString(intent.getStringExtra("globalID"));
                        notificationMessage2.appPackage = ImageUtils.decryptString(intent.getStringExtra("appPackage"));
                        notificationMessage2.title = ImageUtils.decryptString(intent.getStringExtra("title"));
                        notificationMessage2.content = ImageUtils.decryptString(intent.getStringExtra("content"));
                        notificationMessage2.description = ImageUtils.decryptString(intent.getStringExtra("description"));
                        String decryptString = ImageUtils.decryptString(intent.getStringExtra("notifyID"));
                        // An empty notifyID gives 0. A non-numeric one throws
                        // NumberFormatException, which the outer catch handles, leaving the result
                        // null.
                        notificationMessage2.notifyId = TextUtils.isEmpty(decryptString) ? 0 : Integer.parseInt(decryptString);
                        ImageUtils.decryptString(intent.getStringExtra("miniProgramPkg"));
                        notificationMessage2.messageType = i;
                        notificationMessage2.eventId = ImageUtils.decryptString(intent.getStringExtra("eventId"));
                        notificationMessage2.statisticsExtra = ImageUtils.decryptString(intent.getStringExtra("statistics_extra"));
                        String decryptString2 = ImageUtils.decryptString(intent.getStringExtra("data_extra"));
                        notificationMessage2.dataExtra = decryptString2;
                        String str = "";
                        // msg_command is read from the JSON in data_extra. optString gives "" when
                        // the key is absent, and a JSON error is only logged, so either way
                        // command ends up 0.
                        if (!TextUtils.isEmpty(decryptString2)) {
                            try {
                                str = new JSONObject(decryptString2).optString("msg_command");
                            } catch (JSONException e4) {
                                RelightSupport.logMcsDebug(e4.getMessage());
                            }
                        }
                        // A non-numeric command throws and discards the whole message.
                        notificationMessage2.command = !TextUtils.isEmpty(str) ? Integer.parseInt(str) : 0;
                        notificationMessage2.balanceTime = ImageUtils.decryptString(intent.getStringExtra("balanceTime"));
                        notificationMessage2.startDate = ImageUtils.decryptString(intent.getStringExtra("startDate"));
                        notificationMessage2.endDate = ImageUtils.decryptString(intent.getStringExtra("endDate"));
                        notificationMessage2.timeRanges = ImageUtils.decryptString(intent.getStringExtra("timeRanges"));
                        notificationMessage2.rule = ImageUtils.decryptString(intent.getStringExtra("rule"));
                        notificationMessage2.forcedDelivery = ImageUtils.decryptString(intent.getStringExtra("forcedDelivery"));
                        notificationMessage2.distinctByContent = ImageUtils.decryptString(intent.getStringExtra("distinctBycontent"));
                        notificationMessage2.appId = ImageUtils.decryptString(intent.getStringExtra("appID"));
                        // Assigned only after every field is parsed, so a failure returns null
                        // rather than a partial object, unlike kind 0.
                        notificationMessage = notificationMessage2;
                    } catch (Exception e6) {
                        RelightSupport.logMcsDebug("OnHandleIntent--" + e6.getMessage());
                    }
                    ArrayList arrayList22 = new ArrayList();
                    String packageName22 = context.getPackageName();
                    // With no parsed message, the forward record carries only the package name and
                    // "push_transmit".
                    arrayList22.add(notificationMessage == null ? new ForwardMessage(packageName22, "push_transmit") : new ForwardMessage(notificationMessage.messageType, packageName22, notificationMessage.globalId, notificationMessage.taskId, "push_transmit", null, notificationMessage.statisticsExtra, notificationMessage.dataExtra));
                    LumaUtils.sendStatisticsViaMcs(context, arrayList22);
                }
                return notificationMessage;
            default:
                enhancedDataMessage = null;
                // Only the single type code 4117 is accepted.
                if (4117 == i) {
                    try {
                        EnhancedDataMessage enhancedDataMessage2 = new EnhancedDataMessage();
                        enhancedDataMessage2.messageId = ImageUtils.decryptString(intent.getStringExtra("messageID"));
                        enhancedDataMessage2.appPackage = ImageUtils.decryptString(intent.getStringExtra("appPackage"));
                        enhancedDataMessage2.content = ImageUtils.decryptString(intent.getStringExtra("content"));
                        // As in the notification kind, assignment comes last, so any decryption
                        // failure yields null.
                        enhancedDataMessage = enhancedDataMessage2;
                    } catch (Exception e8) {
                        RelightSupport.logMcsDebug("OnHandleIntent--" + e8.getMessage());
                    }
                }
                return enhancedDataMessage;
        }
    }
}
