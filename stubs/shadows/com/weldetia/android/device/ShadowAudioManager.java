// Stand-in for the system's audio policy service, which playback capture (AudioPlaybackCaptureConfiguration)
// registers with: Robolectric has no such service, so registering fails; this one accepts the policy.
// Everything else is Robolectric's AudioManager.
package com.weldetia.android.device;

import android.media.AudioManager;
import android.media.audiopolicy.AudioPolicy;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AudioManager.class)
public class ShadowAudioManager extends org.robolectric.shadows.ShadowAudioManager {

    @Implementation
    protected static int registerAudioPolicyStatic(AudioPolicy policy) {
        // Always SUCCESS here; on a device registration may return ERROR.
        policy.setRegistration("playback-capture");
        return AudioManager.SUCCESS;
    }
}
