package com.sellator.quavador.analyze.general;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ClipboardManager;
import android.content.Context;

import example.wordsanalyse.unit.WordsAnalyseServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The word-analysis side channel: titles and persons of a sentence, from the analysis server. */
@RunWith(RobolectricTestRunner.class)
public class BaseWordsAnalyseTest {
    private final WordsAnalyseServer server = new WordsAnalyseServer();

    @Before
    public void setUp() throws Exception {
        server.add("流浪地球", "mv");
        server.add("吴京", "person");
        server.add("郭帆", "person");
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.start()));
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    @Test
    public void namesOfTheSentenceAreGroupedByType() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        BaseWordsAnalyse analyse = new BaseWordsAnalyse(context);
        analyse.doAnalyse("播放吴京和郭帆的流浪地球");
        assertEquals("流浪地球", analyse.getWords(BaseWordsAnalyse.MOVIE, 5000));
        assertEquals("吴京|郭帆", analyse.getWords(BaseWordsAnalyse.PERSON, 5000));
        assertNull(analyse.getWords("song", 5000));

        ShadowLooper.idleMainLooper();
        ClipboardManager clip = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("WordsAnalyse", clip.getPrimaryClip().getDescription().getLabel());
    }
}
