/*
 * Reads an image through ImageIO and converts it to an 8-bit grayscale JIU image, throwing
 * IOException when ImageIO returns null because no reader fits.
 */
package com.fs.dev.omr;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import net.sourceforge.jiu.color.reduction.RGBToGrayConversion;
import net.sourceforge.jiu.data.Gray8Image;
import net.sourceforge.jiu.gui.awt.ImageCreator;

public class ImageUtil {

	public static Gray8Image readImage(String filename) throws Exception{
		//the first page of a multi-page file
		BufferedImage img = ImageIO.read(new File(filename));
		if(img == null)throw new IOException(filename + " is not an image that can be read.");
		return (Gray8Image)RGBToGrayConversion.convert(ImageCreator.convertImageToRGB24Image(img));
	}

}
