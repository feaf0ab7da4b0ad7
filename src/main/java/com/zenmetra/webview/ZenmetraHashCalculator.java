package com.zenmetra.webview;

/**
 * Perceptual hash of a page bitmap, computed by the native library ZenmetraAndroidWebPlugin,
 * which ZenmetraJavaWebTexture loads.
 */
public class ZenmetraHashCalculator {

    /**
     * Writes the 8-byte average hash of width*height pixels, 4 bytes each, into returnData.
     */
    public native void GetHash(byte[] data, int width, int height, byte[] returnData);
}
