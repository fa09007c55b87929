// Stand-in for the messaging plug-in's Unity activity, which is not part of this build: a plain
// Unity player activity.
package com.google.firebase;

import com.unity3d.player.UnityPlayerActivity;

public class MessagingUnityPlayerActivity extends UnityPlayerActivity {
}
