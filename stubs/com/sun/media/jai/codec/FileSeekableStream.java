/*
 * Stand-in for JAI 1.1.3's com.sun.media.jai.codec.FileSeekableStream: the file's bytes in memory.
 */
package com.sun.media.jai.codec;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class FileSeekableStream extends SeekableStream {

	public FileSeekableStream(File file) throws IOException{
		// The whole file is read at once here, unlike JAI, which reads through a RandomAccessFile.
		super(Files.readAllBytes(file.toPath()));
	}
}
