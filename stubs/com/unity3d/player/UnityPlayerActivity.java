// Stand-in for the player activity that a Unity export declares as the launcher. It makes itself the
// current Unity activity and draws nothing of its own (the Unity engine is not rebuilt here). As a
// game's export does for the SDK, it hands the results of what it started to the SDK's CallbackManager.
package com.unity3d.player;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.rennono.gamekit.android.utils.CallbackManager;

public class UnityPlayerActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        CallbackManager.INSTANCE.onActivityResult(requestCode, resultCode, data);
    }
}
