package com.raldador.unicorn.fantigp.googlePlay;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
