package com.gallarel.cleardoc;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * The camera screen, started once check-session accepts the join. For now it only shows its
 * layout and holds the teleprompter state that TelePrompterFragment shares with it.
 */
public class VideoActivity extends AppCompatActivity {

    /**
     * Teleprompter state shared with TelePrompterFragment, which resets the flags in onStop.
     */
    public static boolean isTelePrompterOpen = false;
    public static boolean isScriptContentLoaded = false;
    public static boolean isTotalHeightReached = false;
    public static boolean isRestart = false;
    /**
     * Script text size in sp.
     */
    public static int font_size = 20;
    public static int check_Len = 0;
    public static int paragraphArrayIndex = 0;

    private TelePrompterFragment telePrompterFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
    }

    /**
     * The fragment hands itself over once its views exist.
     */
    public void getValueFromActivity(TelePrompterFragment fragment) {
        telePrompterFragment = fragment;
    }

    /**
     * Asked by the fragment for the next paragraph of the script: true when it reached the end
     * while scrolling, false when a content position lies beyond the loaded text.
     */
    public void SetNextPara(boolean isScrolling) {
    }

    /**
     * Called by the fragment when its restart countdown ends.
     */
    public void restart() {
    }
}
