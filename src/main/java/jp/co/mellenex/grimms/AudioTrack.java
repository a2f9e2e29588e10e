/*
 * Maps each audio track constant to its file name, which toString returns.
 */
package jp.co.mellenex.grimms;

public enum AudioTrack {
	kTest("intro.ogg");
	private final String fileName;
	private AudioTrack(String value) {
		this.fileName = value;
	}
	@Override
	public String toString() {
		return this.fileName;
	}
}
