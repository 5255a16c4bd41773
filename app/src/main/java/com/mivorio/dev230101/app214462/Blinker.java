package com.mivorio.dev230101.app214462;

/**
 * Holds the runnable that toggles a view while something blinks.
 */
public class Blinker {
    /**
     * Fixed at construction; the class offers no way to replace it.
     */
    private final Runnable runnable;

    public Blinker(Runnable runnable) {
        this.runnable = runnable;
    }
}
