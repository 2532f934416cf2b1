package com.pelratro.qsb;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
