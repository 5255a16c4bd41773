package com.mivorio.dev230101.app214462;

/**
 * How the player gets its audio; stored by name in the default shared preferences.
 */
public enum PlayerType {
    /**
     * The only type; valueOf fails on any other stored name.
     */
    STREAM
}
