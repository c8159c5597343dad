/*
 * Declares the hook that injects dependencies into an AudioProcessingService instance.
 */
package com.example.audiocover.data.service;

public interface AudioProcessingService_GeneratedInjector {
  void injectAudioProcessingService(AudioProcessingService audioProcessingService);
}
