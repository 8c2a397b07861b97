package app.story;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.sellator.quavador.superuser.SettingInfo;
import com.sellator.quavador.superuser.SharedPrefsCtl;

import app.SkillRig;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoryControllerTest {
    @Rule
    public final SkillRig rig = new SkillRig();


    @Test
    public void storiesPlayInXimalayaAndInQqMusicTv() throws Exception {
        rig.install("com.fmxos.app.smarttv", "com.tencent.qqmusictv");

        Intent ximalaya = rig.say("用喜马拉雅讲个故事小红帽", it -> it.getData() != null && "ximalayaos".equals(it.getData().getScheme()));
        assertEquals("com.fmxos.app.smarttv", ximalaya.getComponent().getPackageName());
        assertTrue(ximalaya.getDataString().startsWith("ximalayaos://com.fmxos.smarttv/recognize?keyword="));

        // QQ Music TV chosen as the story app in the settings
        new SharedPrefsCtl(SettingInfo.getSharedPrefsFileName()).save(rig.app, "defaultPackageStory", "com.tencent.qqmusictv");
        Intent qq = rig.say("讲个故事小红帽", it -> it.getDataString() != null && it.getDataString().startsWith("musictv://"));
        assertTrue(qq.getDataString().contains("search_key="));
    }
}
