package app.chat;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.sellator.quavador.sylelin.SpeechSynthesizerService;

import app.SkillRig;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChatControllerTest {
    @Rule
    public final SkillRig rig = new SkillRig(ChatMapReader.class);


    @Test
    public void chatQuestionIsAnsweredFromTheQuestionAndAnswerMap() throws Exception {
        Files.writeString(new File(rig.app.getCacheDir(), "base_chat_map").toPath(),
                "你好|您好::你好呀\n你是谁|你叫什么::我是电视助手\n");
        Intent reply = rig.say("聊天你叫什么名字", SkillRig.to(SpeechSynthesizerService.class.getName()));
        assertEquals("我是电视助手", reply.getStringExtra("asr.audio.text"));
    }
}
