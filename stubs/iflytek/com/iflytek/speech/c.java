// Stand-in for the speech SDK's synthesis listener (com.iflytek.speech.c): audio chunks with progress, then the end.
package com.iflytek.speech;

import java.util.ArrayList;

public interface c {
	void a(ArrayList<byte[]> audio, int percent, int beginIndex, int endIndex);

	void a(SpeechError error);
}
