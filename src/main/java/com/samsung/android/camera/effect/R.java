package com.samsung.android.camera.effect;

public final class R {
}
