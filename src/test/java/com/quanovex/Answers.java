package com.quanovex;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.bridge.JSCallback;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertNotNull;

/** A page's JSCallback that keeps every answer in order, for the tests to take. */
public class Answers implements JSCallback {
    private final BlockingQueue<Object> answers = new LinkedBlockingQueue<>();

    @Override
    public void invoke(Object data) {
        answers.add(data);
    }

    @Override
    public void invokeAndKeepAlive(Object data) {
        answers.add(data);
    }

    public Object next(long seconds) throws InterruptedException {
        Object answer = answers.poll(seconds, TimeUnit.SECONDS);
        assertNotNull("no answer within " + seconds + " s", answer);
        return answer;
    }

    public JSONObject json(long seconds) throws InterruptedException {
        return (JSONObject) next(seconds);
    }

    public boolean isEmpty() {
        return answers.isEmpty();
    }
}
