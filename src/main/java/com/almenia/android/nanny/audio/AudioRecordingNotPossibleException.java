/*
 * Checked exception carrying only a message, so callers must handle the case where recording is
 * unavailable.
 */
package com.almenia.android.nanny.audio;

public class AudioRecordingNotPossibleException extends Exception{
	
	private static final long serialVersionUID = 1L;
	public AudioRecordingNotPossibleException(String msg) {
		super(msg);
	}
}
