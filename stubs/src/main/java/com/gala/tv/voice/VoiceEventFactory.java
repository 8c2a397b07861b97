package com.gala.tv.voice;

/**
 * Stand-in for the iQiyi TV voice SDK's event factory (com.gala.tv.voice): only the events the
 * app creates.
 */
public class VoiceEventFactory {

    public static class PlayVoiceEvent extends VoiceEvent {
        PlayVoiceEvent(String keyword) {
            super("play", keyword);
        }

        public PlayVoiceEvent setChannelName(String channelName) {
            getExtras().putString("channel", channelName);
            return this;
        }

        public PlayVoiceEvent setEpisodeIndex(int episode) {
            getExtras().putInt("episode", episode);
            return this;
        }
    }

    public static VoiceEvent createKeywordsEvent(String keyword) {
        return new VoiceEvent("keywords", keyword);
    }

    public static VoiceEvent createSearchEvent(String keyword) {
        return new VoiceEvent("search", keyword);
    }

    public static VoiceEvent createSeekToEvent(long position) {
        return new VoiceEvent("seekTo", String.valueOf(position));
    }

    public static VoiceEvent createSeekOffsetEvent(long offset) {
        return new VoiceEvent("seekOffset", String.valueOf(offset));
    }

    public static VoiceEvent createNextEpisodeEvent() {
        return new VoiceEvent("nextEpisode", null);
    }

    public static VoiceEvent createPreviousEpisodeEvent() {
        return new VoiceEvent("previousEpisode", null);
    }

    public static VoiceEvent createPositionEvent(int row, int column) {
        return new VoiceEvent("position", row + "," + column);
    }

    public static PlayVoiceEvent createPlayEvent(String keyword) {
        return new PlayVoiceEvent(keyword);
    }
}
