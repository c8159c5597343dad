package com.example.audiocover

import android.app.Application
import dagger.hilt.android.HiltAndroidApp

@HiltAndroidApp(Application::class)
class AudioCoverApp : Hilt_AudioCoverApp()
