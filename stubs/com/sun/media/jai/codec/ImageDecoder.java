/*
 * Stand-in for JAI 1.1.3's com.sun.media.jai.codec.ImageDecoder: hands the decoding of a TIFF page
 * on to an ImageIO TIFF plugin.
 */
package com.sun.media.jai.codec;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.awt.image.RenderedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

public class ImageDecoder {
	private final SeekableStream stream;
	private final TIFFDecodeParam param;

	ImageDecoder(SeekableStream stream, TIFFDecodeParam param){
		this.stream = stream;
		this.param = param;
	}

	public RenderedImage decodeAsRenderedImage(int page) throws IOException{
		ImageReader reader = ImageIO.getImageReadersByFormatName("tiff").next();
		reader.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream(stream.data)));
		BufferedImage image = reader.read(page);
		reader.dispose();
		// A null param throws here, unlike JAI, which falls back to defaults.
		if(param.decodePaletteAsShorts && image.getColorModel() instanceof IndexColorModel){
			image = ((IndexColorModel)image.getColorModel()).convertToIntDiscrete(image.getRaster(), false);
		}
		return image;
	}
}
