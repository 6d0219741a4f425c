/*
 * Stand-in for JAI 1.1.3's com.sun.media.jai.codec.ImageCodec: only the TIFF decoder.
 */
package com.sun.media.jai.codec;

public class ImageCodec {

	public static ImageDecoder createImageDecoder(String name, SeekableStream src, TIFFDecodeParam param){
		// Any name but tiff gives null here, unlike JAI, which also decodes formats such as BMP
		// and PNG.
		return "tiff".equalsIgnoreCase(name) ? new ImageDecoder(src, param) : null;
	}
}
