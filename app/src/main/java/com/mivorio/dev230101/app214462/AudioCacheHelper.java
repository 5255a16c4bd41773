package com.mivorio.dev230101.app214462;

// Only its type is used: the screen keeps a field of it, which it clears.
final class AudioCacheHelper {
}
