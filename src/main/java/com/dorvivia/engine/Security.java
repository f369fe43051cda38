package com.dorvivia.engine;

/**
 * Would decrypt the game's protected script files. The code hides those files from a reader, and
 * their decoder is not part of this source: init always throws, and NativeCall.nativeLoadFile
 * tells the page that the load failed.
 */
public class Security {

	public static byte[] init(byte[] data) throws Exception {
		throw new UnsupportedOperationException("the decoder of protected files is not part of this source");
	}
}
