/*
 * Hands out a new MusicCommandHandler for the given Context on each createMusicHandler call.
 */
package app.karaoke2;

import android.content.Context;

public class MusicHandlerFactory {

    /**
     * 创建音乐命令处理器
     */
    public CommandHandler createMusicHandler(Context context) {
        return new MusicCommandHandler(context);
    }
}
