/*
 * Native library ZenmetraAndroidWebPlugin: ZenmetraHashCalculator.GetHash, the perceptual
 * (average) hash of a page bitmap. The bitmap is split into an 8 by 8 grid; each cell's mean grey
 * value gives one bit, set when it is above the mean of all 64 cells. Bits run row by row, the
 * first cell in the highest bit of returnData[0].
 */
#include <jni.h>

/* End of cell i of 8 along a side of size pixels; a cell holds at least one pixel. */
static int cell_end(int i, int size, int start)
{
    int end = (i + 1) * size / 8;
    return end > start ? end : start + 1;
}

JNIEXPORT void JNICALL Java_com_zenmetra_webview_ZenmetraHashCalculator_GetHash(
        JNIEnv *env, jobject self, jbyteArray data, jint width, jint height, jbyteArray returnData)
{
    jsize length = (*env)->GetArrayLength(env, data);
    if (width <= 0 || height <= 0 || (long long) width * height * 4 > length
            || (*env)->GetArrayLength(env, returnData) < 8) {
        return;
    }

    jbyte *pixels = (*env)->GetByteArrayElements(env, data, NULL);
    double cells[64];
    double total = 0;
    for (int cy = 0; cy < 8; cy++) {
        int y0 = cy * height / 8;
        int y1 = cell_end(cy, height, y0);
        for (int cx = 0; cx < 8; cx++) {
            int x0 = cx * width / 8;
            int x1 = cell_end(cx, width, x0);
            double sum = 0;
            for (int y = y0; y < y1; y++) {
                for (int x = x0; x < x1; x++) {
                    /* R, G, B, A bytes, as a device's copyPixelsToBuffer gives them */
                    unsigned char *p = (unsigned char *) pixels + ((long long) y * width + x) * 4;
                    sum += 0.299 * p[0] + 0.587 * p[1] + 0.114 * p[2];
                }
            }
            cells[cy * 8 + cx] = sum / ((double) (y1 - y0) * (x1 - x0));
            total += cells[cy * 8 + cx];
        }
    }
    (*env)->ReleaseByteArrayElements(env, data, pixels, JNI_ABORT);

    jbyte hash[8] = {0};
    for (int i = 0; i < 64; i++) {
        if (cells[i] > total / 64) {
            hash[i / 8] |= (jbyte) (0x80 >> (i % 8));
        }
    }
    (*env)->SetByteArrayRegion(env, returnData, 0, 8, hash);
}
