package com.sylelin.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import com.sellator.quavador.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {
    private static final String AD = "{\"url\":\"http://127.0.0.1/ad.mp4\",\"offset_x\":0,\"offset_y\":0,\"height\":720,"
            + "\"width\":1280,\"display_time\":15,\"minimum_display_time\":5,\"automatic_close\":true,"
            + "\"media_type\":\"video\",\"confirm_key\":\"KEYCODE_DPAD_CENTER,66\",\"action\":\"打开商城\"}";

    private VideoPlayer playAd() throws Exception {
        return playAd(AD);
    }

    private VideoPlayer playAd(String ad) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPlayer.class).putExtra("adv", ad);
        VideoPlayer player = Robolectric.buildActivity(VideoPlayer.class, intent).create().get();
        ShadowVideoView video = shadowOf((MyVideoView) player.findViewById(R.id.videoview));
        assertEquals("http://127.0.0.1/ad.mp4", video.getVideoURIString());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1/ad.mp4"), new MediaInfo(15000, 0));
        MediaPlayer media = new MediaPlayer();
        media.setDataSource("http://127.0.0.1/ad.mp4");
        media.prepare();
        video.getOnPreparedListener().onPrepared(media);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3200));
        return player;
    }

    @Test
    public void adCountsDownAndConfirmKeyStartsItsAction() throws Exception {
        VideoPlayer player = playAd();
        TextView timer = player.findViewById(R.id.timer_text);
        assertEquals("广告12秒", timer.getText().toString());

        assertTrue(player.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("com.sylelin.voiceplus.start", started.getAction());
        assertEquals("interact.action.query", started.getStringExtra("interact.action"));
        assertEquals("打开商城", started.getStringExtra("actionMsg"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(player.isFinishing());
    }

    @Test
    public void backKeyWaitsForTheMinimumTime() throws Exception {
        VideoPlayer player = playAd();
        // no cancel_key in the ad: back is the default; 3 s played of the 5 s minimum
        assertTrue(player.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(!player.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        player.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(player.isFinishing());
    }

    @Test
    public void anAdWhoseMinimumIsItsWholeTimeClosesWhenTheCountdownEnds() throws Exception {
        VideoPlayer player = playAd(AD.replace("\"minimum_display_time\":5", "\"minimum_display_time\":15"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(13000));
        assertTrue(player.isFinishing());
    }
}
