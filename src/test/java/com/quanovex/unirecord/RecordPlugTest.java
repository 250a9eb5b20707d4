package com.quanovex.unirecord;

import android.app.Activity;

import com.alibaba.fastjson.JSONObject;
import com.quanovex.Answers;
import com.taobao.weex.WXSDKInstance;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class RecordPlugTest {
    private Activity page;
    private RecordPlug plug;

    @Before
    public void createModule() {
        page = Robolectric.buildActivity(Activity.class).setup().get();
        plug = new RecordPlug();
        plug.mWXSDKInstance = new WXSDKInstance(page);
    }

    @Test
    public void getHash256AnswersTheFilesSha256() throws Exception {
        File file = new File(page.getCacheDir(), "hash.txt");
        Files.write(file.toPath(), "abc".getBytes(StandardCharsets.UTF_8));
        Answers answers = new Answers();
        plug.getHash256(JSONObject.parseObject("{\"path\":\"file://" + file.getPath() + "\"}"), answers);
        JSONObject answer = answers.json(1);
        assertEquals(0, answer.getIntValue("code"));
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", answer.getString("sha256"));
    }
}
