/*
 * Chooses a Playlist from the intent's PLAY_MODE extra: 0 builds an EpisodePlayer from the shared
 * PlaybackSession, and 1 builds an IntentPlaylist over the intent. A null intent, a missing extra
 * or any other value yields null.
 */
package com.alnolia.phone.player;

import android.content.Intent;

public class PlayerFactory {

    public static Playlist create(Intent sender) {
        Playlist result = null;

        if (sender != null) {
            int playMode = sender.getIntExtra("PLAY_MODE", -1);
            switch (playMode) {
            case 0:
                PlaybackSession session = PlaybackSession.getInstance();
                result = new EpisodePlayer(session);
                break;
            case 1:
                result = new IntentPlaylist(sender);
                break;
            default:
            }
        }

        return result;
    }

}
