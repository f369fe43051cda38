package com.zalronex.dld.chs.bridetra.DK;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
