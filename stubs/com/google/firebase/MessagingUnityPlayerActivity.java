package com.google.firebase;

import com.unity3d.player.UnityPlayerActivity;

/**
 * Stand-in for Firebase's messaging activity for Unity: Firebase is not rebuilt here, so it adds
 * nothing to the stand-in Unity activity.
 */
public class MessagingUnityPlayerActivity extends UnityPlayerActivity {
}
