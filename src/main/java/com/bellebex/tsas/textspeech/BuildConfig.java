package com.bellebex.tsas.textspeech;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
