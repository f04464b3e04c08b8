package desert.nomad.survival.raft.skies.adventure;

import android.app.Activity;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

/**
 * The game's launcher activity. Once created it is Unity's current activity.
 */
public class UnityPlayerActivity extends Activity {

    public String appMetricID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }
}
