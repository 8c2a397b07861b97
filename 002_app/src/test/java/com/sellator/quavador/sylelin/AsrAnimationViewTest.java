package com.sellator.quavador.sylelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.TextView;

import com.sellator.quavador.R;
import com.sellator.quavador.utils.SpeechUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import prompt.manager.PromptManager;

@RunWith(RobolectricTestRunner.class)
public class AsrAnimationViewTest {

    /** The voice overlay shows three example sentences from the shipped prompt.data, as at start. */
    @Test
    public void overlayShowsThreeHintsFromTheShippedPrompts() {
        Application app = RuntimeEnvironment.getApplication();
        SpeechUtils.copyPromptFiles(app);
        PromptManager.getInstance(app).reload();

        AsrAnimationView overlay = (AsrAnimationView) LayoutInflater.from(app)
                .inflate(R.layout.layout_float_subview_preferences, null);
        overlay.initViews(app);
        app.getSystemService(WindowManager.class).addView(overlay, new WindowManager.LayoutParams());
        overlay.showProcessingState();
        shadowOf(Looper.getMainLooper()).idle();

        Set<String> hints = new HashSet<>();
        for (int id : new int[]{R.id.text_content_line_1, R.id.text_content_line_2, R.id.text_content_line_3}) {
            hints.add(((TextView) overlay.findViewById(id)).getText().toString());
        }
        assertEquals(3, hints.size());
        List<String> shipped = Arrays.asList("今天天气怎么样", "我要看湖南卫视", "查询贵州茅台的股票",
                "我想听周杰伦的歌", "我要看中央五套", "聊天你叫什么名字");
        assertTrue(hints.toString(), shipped.containsAll(hints));
    }
}
