/*
 * Runs one of several push-related actions, chosen by monitorIndex, with data and param cast at
 * run time to the objects that case expects. Case 0 hands a task to a named executor. Case 1
 * routes a command result to the push service's callback by command code. Case 3 initialises the
 * push service and forwards an intent. The default case parses an intent into a message and
 * schedules a case-2 runnable on TaskExecutor, which logs that message. Objects of the wrong type
 * for the chosen case fail with ClassCastException.
 */
package app.util;

import android.content.Context;
import android.content.Intent;

import com.heytap.msp.push.service.DataMessageCallbackService;
import com.heytap.msp.push.service.EnhancedDataMessageService;

import java.util.Objects;

import callback.MessageService;
import callback.PushCallback;
import app.callback.CallBackResult;
import app.lumaq.support.LumaUtils;
import message.EnhancedDataMessage;
import message.MessageBase;
import app.push.intent.IntentMessageParser;
import processor.CommandProcessor;
import push.PushService;
import push.PushServiceHolder;
import app.imaging.ImageUtils;
import app.imaging.RelightSupport;
import task.TaskExecutor;

public final class MessageRunnable implements Runnable {
    public final int monitorIndex;
    public final Object data, param;

    /**
     * Takes its arguments in a different order from the three-argument constructor below.
     */
    public MessageRunnable(int monitorIndex, Object param, boolean unusedFlag, Object data) {
        this.monitorIndex = monitorIndex;
        this.param = param;
        this.data = data;
    }

    public MessageRunnable(Object data, Object param, int monitorIndex) {
        this.monitorIndex = monitorIndex;
        this.data = data;
        this.param = param;
    }


    @Override
    public void run() {
        switch (monitorIndex) {
            case 0: {
                // data is the executor name and param is the task to run on it.
                ThreadPools.getNamedExecutor((String) data).execute((Runnable) param);
                break;
            }
            case 1: {
                CommandProcessor processor = (CommandProcessor) param;
                CallBackResult result = (CallBackResult) data;
                PushService pushService = PushServiceHolder.pushService;
                // Throws NullPointerException when param is null, before any of the checks below.
                Objects.requireNonNull(processor);
                String error;
                // A null result or a missing push service sets an error that is logged after the
                // switch.
                if (result == null) {
                    error = "message is null , please check param of parseCommandMessage(2)";
                } else if (pushService == null) {
                    error = "pushService is null , please check param of parseCommandMessage(2)";
                } else {
                    PushCallback callback = pushService.pushCallback;
                    // A missing callback is logged and the method returns at once, so the shared
                    // error log below is not reached.
                    if (callback == null) {
                        RelightSupport.logMcsError("pushService.getPushCallback() is null , please check param of parseCommandMessage(2)");
                        return;
                    }
                    // Each known command code maps to one callback method; unknown codes are
                    // ignored.
                    switch (result.command) {
                        case 12287:
                            callback.onError(result.responseCode, result.content, result.extraInfo, result.extraData);
                            return;
                        case 12289: {
                            int code = result.responseCode;
                            // The registration id is stored only on success code 0, and before
                            // onRegister runs, so the service already holds it during the
                            // callback.
                            if (code == 0) {
                                pushService.registerId = result.content;
                            }
                            callback.onRegister(code, result.content, result.extraInfo, result.extraData);
                            return;
                        }
                        case 12290:
                            callback.onUnRegister(result.responseCode, result.extraInfo, result.extraData);
                            return;
                        case 12298:
                            callback.onSetPushTime(result.responseCode, result.content);
                            return;
                        case 12306:
                            callback.onGetPushStatus(result.responseCode, RelightSupport.parseStatus(result.content));
                            return;
                        case 12309:
                            callback.onGetNotificationStatus(result.responseCode, RelightSupport.parseStatus(result.content));
                            return;
                        case 12318:
                            // the parsed value is not used
                            try {
                                Integer.parseInt(result.content);
                            } catch (Exception ignored) {
                            }
                            return;
                        default:
                            return;
                    }
                }
                RelightSupport.logMcsError(error);
                break;
            }
            case 2: {
                MessageService service = (MessageService) data;
                EnhancedDataMessage message = (EnhancedDataMessage) param;
                // The cast checks that data is that service type, and requireNonNull then rejects
                // null.
                Objects.requireNonNull((EnhancedDataMessageService) service);
                RelightSupport.logMcsDebug("receive EnhancedDataMessage: " + message.toString());
            }
            break;
            case 3: {

                // param is the service and data the intent; the push service is initialised before
                // the intent is dispatched.
                PushServiceHolder.pushService.initialize(((DataMessageCallbackService) param).getApplicationContext());
                LumaUtils.dispatchPushIntent(((DataMessageCallbackService) param).getApplicationContext(), ((Intent) data), ((DataMessageCallbackService) param));
                break;
            }

            default: {
                EnhancedDataMessageService service = (EnhancedDataMessageService) param;
                Intent intent = (Intent) data;
                Context context = service.getApplicationContext();
                if (context == null) {
                    RelightSupport.logMcsError("context is null , please check param of parseIntent()");
                } else if (!PushServiceHolder.pushService.isPushSupported(context)) {
                    RelightSupport.logMcsError("push is null ,please check system has push");
                } else {
                    // 4096 is used when the type extra is missing or doesn't parse as an int after
                    // ImageUtils.decryptString; that failure is only logged.
                    int type = 4096;

                    try {
                        type = Integer.parseInt(ImageUtils.decryptString(intent.getStringExtra("type")));
                    } catch (Exception e) {
                        RelightSupport.logMcsError("MessageParser--getEnhancedMessageByIntent--Exception:" + e.getMessage());
                    }

                    RelightSupport.logMcsDebug("MessageParser--getEnhancedMessageByIntent--type:" + type);
                    MessageBase parsed = new IntentMessageParser(2).parseMessage(type, context, intent);
                    // A null result means no message was built for this type, and nothing is
                    // scheduled.
                    if (parsed == null) {
                        RelightSupport.logMcsError("MessageParser--getEnhancedMessageByIntent--No EnhancedDataMessage found for type: " + type);
                        return;
                    }
                    EnhancedDataMessage message = (EnhancedDataMessage) parsed;
                    // Uses the three-argument constructor, so data is the service and param the
                    // message, matching the casts in case 2.
                    final MessageRunnable runnable = new MessageRunnable(service, message, 2);
                    TaskExecutor.executor.execute(runnable);
                }
            }
        }
    }
}
