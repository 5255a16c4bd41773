package com.mivorio.dev230101.app214462;

/**
 * Runnable that passes the stored string to AudioService.updateNowPlayingText when run.
 */
final class NowPlayingTextTask implements Runnable {

  /**
   * The text is fixed at construction; every run passes that same value.
   */
  NowPlayingTextTask(AudioService service, String text)
  {
    this.service = service;
    value = text;
  }

  @Override
  public final void run()
  {
    service.updateNowPlayingText(value);
  }

  final AudioService service;
  final String value;
}
