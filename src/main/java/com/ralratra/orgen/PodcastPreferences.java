package com.ralratra.orgen;

import android.content.Context;

final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * The player type stored by name, STREAM when none is stored.
     */
    static PlayerType getPlayerType(Context context) {
        // A stored name that matches no enum constant makes valueOf throw
        // IllegalArgumentException.
        return PlayerType.valueOf(context.getSharedPreferences("com.ralratra.orgen.AudioActivity", Context.MODE_PRIVATE)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }
}
