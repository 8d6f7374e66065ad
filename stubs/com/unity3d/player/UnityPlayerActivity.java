// Stand-in for the player activity that a Unity export declares as the launcher. It makes itself the
// current Unity activity and draws nothing of its own (the Unity engine is not rebuilt here).
package com.unity3d.player;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class UnityPlayerActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }
}
