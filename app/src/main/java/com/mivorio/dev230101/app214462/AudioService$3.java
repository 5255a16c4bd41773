package com.mivorio.dev230101.app214462;

/**
 * Runnable that passes the stored string to AudioService.process when run.
 */
final class AudioService$3 implements Runnable {

  AudioService$3(AudioService audioservice, String s)
  {
    service = audioservice;
    value = s;
  }

  @Override
  public final void run()
  {
    service.process(value);
  }

  final AudioService service;
  final String value;
}
