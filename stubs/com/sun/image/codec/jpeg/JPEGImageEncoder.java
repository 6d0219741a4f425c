/*
 * Stand-in for Sun's com.sun.image.codec.jpeg.JPEGImageEncoder: a gray or RGB raster, scaled to 8 bits,
 * written through ImageIO's JPEG writer.
 */
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

public class JPEGImageEncoder {
	private final OutputStream dest;

	JPEGImageEncoder(OutputStream dest){
		this.dest = dest;
	}

	public void encode(Raster raster) throws IOException{
		int bands = raster.getNumBands() < 3 ? 1 : 3;
		BufferedImage image = new BufferedImage(raster.getWidth(), raster.getHeight(), bands == 1 ? BufferedImage.TYPE_BYTE_GRAY : BufferedImage.TYPE_INT_RGB);
		int[] pixel = new int[raster.getNumBands()];
		for(int y = 0; y < raster.getHeight(); y++){
			for(int x = 0; x < raster.getWidth(); x++){
				raster.getPixel(raster.getMinX() + x, raster.getMinY() + y, pixel);
				for(int b = 0; b < bands; b++)pixel[b] = pixel[b] * 255 / ((1 << raster.getSampleModel().getSampleSize(b)) - 1);
				image.getRaster().setPixel(x, y, pixel);
			}
		}
		ImageIO.write(image, "jpg", dest);
	}
}
