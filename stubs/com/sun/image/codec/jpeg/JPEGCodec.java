/*
 * Stand-in for Sun's com.sun.image.codec.jpeg.JPEGCodec, which no registry serves here.
 */
package com.sun.image.codec.jpeg;

import java.io.OutputStream;

public class JPEGCodec {

	public static JPEGImageEncoder createJPEGEncoder(OutputStream dest){
		return new JPEGImageEncoder(dest);
	}
}
