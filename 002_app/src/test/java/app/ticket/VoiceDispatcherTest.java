package app.ticket;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import app.SkillRig;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VoiceDispatcherTest {
    @Rule
    public final SkillRig rig = new SkillRig();


    private static Intent browser(SkillRig rig, String sentence) throws Exception {
        Intent view = rig.say(sentence, it -> Intent.ACTION_VIEW.equals(it.getAction()));
        return view;
    }

    @Test
    public void trainFlightWebAndBaikeSearchesOpenInTheBrowser() throws Exception {
        assertEquals("http://m.ctrip.com/webapp/train/v2/index?page=list&dstationname=%E5%8C%97%E4%BA%AC&astationname=%E4%B8%8A%E6%B5%B7",
                browser(rig, "北京到上海的火车票").getDataString());
        assertEquals("touch.qunar.com", browser(rig, "查询北京到上海的飞机票").getData().getHost());
        assertEquals("https://baike.baidu.com/item/%E9%95%BF%E5%9F%8E", browser(rig, "百科长城").getDataString());
        assertEquals("www.baidu.com.cn", browser(rig, "上网搜索长城").getData().getHost());
    }
}
