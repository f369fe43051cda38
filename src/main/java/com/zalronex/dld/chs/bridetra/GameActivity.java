/*
 * Launch activity that keeps the behavior of the engine's DroidGame unchanged.
 */
package com.zalronex.dld.chs.bridetra;

import android.os.Bundle;

import com.dorvivia.engine.DroidGame;

public class GameActivity extends DroidGame {

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

}
