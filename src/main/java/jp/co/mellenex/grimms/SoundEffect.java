/*
 * Names the sound effect files; toString gives the file name SoundManager preloads.
 */
package jp.co.mellenex.grimms;

public enum SoundEffect {
    kTest("select_01.ogg");

    private final String fileName;
    SoundEffect(String str) {
        fileName = str;
    }
    @Override public String toString() {
        return fileName;
    }
}
