/*
 * Reads the player type name from a private preferences file, defaulting to STREAM. valueOf throws
 * if the stored name matches no PlayerType constant.
 */
package com.car.insurance.music.queen;

import android.content.Context;

/** The user's audio settings. */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences("com.car.insurance.music.queen.AudioActivity", Context.MODE_PRIVATE)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name());
        return PlayerType.valueOf(name);
    }
}
