package com.mivorio.dev230101.app214462;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Reads the player settings from the default shared preferences.
 */
public final class PodcastPreferences {
    static final String PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    /** The stored player type; STREAM when none or an unknown name is stored. */
    public static PlayerType getPlayerType(Context context) {
        // valueOf needs the exact constant name, case included. Renaming a PlayerType constant
        // sends older stored values to STREAM.
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString(PLAYER_TYPE, PlayerType.STREAM.name());
        try {
            return PlayerType.valueOf(name);
        } catch (IllegalArgumentException e) {
            return PlayerType.STREAM;
        }
    }
}
