package com.cymera.nagal;

import java.util.Map;

import unnamed.ChannelCall;
import unnamed.ChannelResult;

/** Sends a call through a started MainActivity's channel, as the UI side does, and keeps the answer. */
final class Answer implements ChannelResult {

    Object value;
    boolean notImplemented;

    static Answer call(MainActivity activity, String method, Map<String, ?> arguments) {
        final Answer answer = new Answer();
        activity.onMethodCall(new ChannelCall(method, arguments), answer);
        return answer;
    }

    @Override
    public void success(Object result) {
        value = result;
    }

    @Override
    public void notImplemented() {
        notImplemented = true;
    }
}
