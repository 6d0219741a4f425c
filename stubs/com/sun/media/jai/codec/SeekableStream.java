/*
 * Stand-in for JAI 1.1.3's com.sun.media.jai.codec.SeekableStream, which no registry serves here:
 * it holds the whole stream in memory, with only the members that TiffUtil calls.
 */
package com.sun.media.jai.codec;

import java.io.IOException;
import java.io.InputStream;

public class SeekableStream {
	final byte[] data;

	SeekableStream(byte[] data){
		this.data = data;
	}

	public static SeekableStream wrapInputStream(InputStream in, boolean canSeekBackwards) throws IOException{
		// canSeekBackwards is ignored here; JAI uses it to pick a caching stream.
		return new SeekableStream(in.readAllBytes());
	}
}
