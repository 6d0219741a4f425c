/*
 * Stand-in for JAI 1.1.3's com.sun.media.jai.codec.TIFFDecodeParam: which page the "tiff" operation reads,
 * and whether ImageDecoder turns a palette into colour.
 */
package com.sun.media.jai.codec;

public class TIFFDecodeParam {
	private Long ifdOffset;
	boolean decodePaletteAsShorts;

	public void setIFDOffset(long ifdOffset){
		this.ifdOffset = ifdOffset;
	}

	public Long getIFDOffset(){
		return ifdOffset;
	}

	public void setDecodePaletteAsShorts(boolean decodePaletteAsShorts){
		this.decodePaletteAsShorts = decodePaletteAsShorts;
	}
}
