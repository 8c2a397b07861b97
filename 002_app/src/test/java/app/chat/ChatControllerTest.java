package app.chat;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.sellator.quavador.sylelin.SpeechSynthesizerService;

import app.SkillRig;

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
        // the question and answer map (base_chat_map) comes from the semantic package the rig unpacks
        Intent reply = rig.say("聊天你叫什么名字", SkillRig.to(SpeechSynthesizerService.class.getName()));
        assertEquals("我是电视助手", reply.getStringExtra("asr.audio.text"));
    }
}
