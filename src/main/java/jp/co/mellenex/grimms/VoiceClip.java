/*
 * Names the voice clip files; toString gives the file name used to build playback paths.
 */
package jp.co.mellenex.grimms;

public enum VoiceClip {
    kTest("a56.ogg");

    private final String fileName;
    VoiceClip(String str) {
        fileName = str;
    }
    @Override public String toString() {
        return fileName;
    }
}
