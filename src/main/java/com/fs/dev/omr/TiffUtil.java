/*
 * Converts TIFF files, including multi-page ones, into other image formats and loads TIFF pages as
 * JAI images. The saveImage overloads lead to the File version, which decodes through JAI via
 * loadImage, where formatTiffImage rescales each page to 200 dpi, and retries with the plugin TIFF
 * reader if that throws; both paths write one file per page and return the names written. The
 * TiffTo methods write zero-numbered JPEG files instead, and main chooses between the two families
 * from its arguments. The loading and scaling methods are static synchronized, so they share the
 * class lock.
 */
package com.fs.dev.omr;

import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGImageEncoder;
import com.sun.media.jai.codec.FileSeekableStream;
import com.sun.media.jai.codec.ImageCodec;
import com.sun.media.jai.codec.ImageDecoder;
import com.sun.media.jai.codec.SeekableStream;
import com.sun.media.jai.codec.TIFFDecodeParam;
import com.sun.media.jai.codec.TIFFDirectory;
import com.twelvemonkeys.imageio.plugins.tiff.TIFFImageReader;
import com.twelvemonkeys.imageio.plugins.tiff.TIFFImageReaderSpi;

import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.ParameterBlock;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.media.jai.Interpolation;
import javax.media.jai.JAI;
import javax.media.jai.PlanarImage;
import javax.media.jai.RenderedOp;

public class TiffUtil {
	/**
	 * TIFF tag numbers from the TIFF format; X_RESOLUTION and Y_RESOLUTION are passed to
	 * getFieldAsFloat to read a page's dots per unit.
	 */
	public final static int IMAGE_WIDTH = 256;
	public final static int IMAGE_LENGTH = 257;
	public final static int BITS_PER_SAMPLE = 258;
	public final static int COMPRESSION = 259;
	public final static int SAMPLES_PER_PIXEL = 277;
	public final static int X_RESOLUTION = 282;
	public final static int Y_RESOLUTION = 283;
	public final static int RESOLUTION_UNIT = 296;
	
	/**
	 * Target resolution for formatTiffImage, divided by the page resolution as a float: a 300 dpi
	 * page scales by 200/300 ≈ 0.667 and a 100 dpi page doubles.
	 */
	private final static int DEFAULT_RESOLUTION = 200;
	
	/**
	 * Gives the input to every ImageIO reader found for it and writes each page it reads as
	 * imageType. The base name is filename with its last extension cut, so "scan.tif" gives
	 * "scan"; a dot only at position 0 leaves the name whole. Several pages become scan_1.png,
	 * scan_2.png and so on, one page scan.png. Returns the names written, empty if no reader
	 * reports any page.
	 */
	static ArrayList<String> saveImageIO(File imgfile,String imageType,String filename) throws Exception{
		if(filename == null || filename.trim().length() <= 0)throw new Exception("Not defined file name");
		ArrayList<String> result = new ArrayList<String>();
		String outfile = filename;
		int index = filename.lastIndexOf(".");
		if(index > 0){
			outfile = filename.substring(0,index);
		}
		ImageInputStream input = ImageIO.createImageInputStream(new FileInputStream(imgfile));
		try{
			System.out.println("image io input = " + input);
			Iterator<ImageReader> readers = ImageIO.getImageReaders(input);
			System.out.println("image io readers = " + readers);
			while(readers.hasNext()){
				ImageReader reader = readers.next();
				reader.setInput(input);
				int isz = reader.getNumImages(true);
				System.out.println("num of images = " + isz);
				if(isz > 0){
					if(isz > 1){
						for ( int i = 0; i < isz; i++){
							BufferedImage pi = reader.read(i, null);
							String fullfilename = outfile + "_" + (i+1) + "." + imageType;
							FileOutputStream fos = new FileOutputStream(fullfilename);
							ImageIO.write(pi,imageType,fos);
							fos.close();
							result.add(fullfilename);
							System.out.println("save file as " + fullfilename);
						}
					}else{
						BufferedImage pi = reader.read(0, null);
						String fullfilename = outfile + "." + imageType;
						FileOutputStream fos = new FileOutputStream(fullfilename);
						ImageIO.write(pi,imageType,fos);
						fos.close();
						result.add(fullfilename);
						System.out.println("save file as " + fullfilename);
					}
				}
			}
		}catch(Exception ex){
			throw ex;
		}finally{
			input.close();
		}
		return result;
	}
	
	/**
	 * Same naming and result as saveImageIO, but the reader comes straight from the plugin TIFF
	 * reader provider rather than the ImageIO lookup; saveImage(File,...) uses it as the fallback
	 * when JAI decoding throws.
	 */
	static ArrayList<String> saveImageIOReader(File imgfile,String imageType,String filename) throws Exception{
		if(filename == null || filename.trim().length() <= 0)throw new Exception("Not defined file name");
		ArrayList<String> result = new ArrayList<String>();
		String outfile = filename;
		int index = filename.lastIndexOf(".");
		if(index > 0){
			outfile = filename.substring(0,index);
		}
		ImageInputStream input = ImageIO.createImageInputStream(new FileInputStream(imgfile));
		try{
			System.out.println("image io input = " + input);
			TIFFImageReaderSpi spi =  new TIFFImageReaderSpi();
			TIFFImageReader reader = spi.createReaderInstance(input);
			System.out.println("image io reader = " + reader);
			
			if(reader != null){
				reader.setInput(input);
				int isz = reader.getNumImages(true);
				System.out.println("num of images = " + isz);
				if(isz > 0){
					if(isz > 1){
						for ( int i = 0; i < isz; i++){
							BufferedImage pi = reader.read(i, null);
							String fullfilename = outfile + "_" + (i+1) + "." + imageType;
							FileOutputStream fos = new FileOutputStream(fullfilename);
							ImageIO.write(pi,imageType,fos);
							fos.close();
							result.add(fullfilename);
							System.out.println("save file as " + fullfilename);
						}
					}else{
						BufferedImage pi = reader.read(0, null);
						String fullfilename = outfile + "." + imageType;
						FileOutputStream fos = new FileOutputStream(fullfilename);
						ImageIO.write(pi,imageType,fos);
						fos.close();
						result.add(fullfilename);
						System.out.println("save file as " + fullfilename);
					}
				}
			}
		}catch(Exception ex){
			throw ex;
		}finally{
			input.close();
		}
		return result;
	}

	/**
	 * Decodes all pages through loadImage, so each is already rescaled, then writes them with the
	 * same base-name and numbering rule as saveImageIO. Any decoding error propagates, which is
	 * what triggers the fallback in saveImage(File,...).
	 */
	static ArrayList<String> saveImageJAI(File imgfile,String imageType,String filename) throws Exception{
		if(filename == null || filename.trim().length() <= 0)throw new Exception("Not defined file name");
		ArrayList<String> result = new ArrayList<String>();
		String outfile = filename;
		int index = filename.lastIndexOf(".");
		if(index > 0){
			outfile = filename.substring(0,index);
		}
		ArrayList<PlanarImage> images = loadImage(new FileInputStream(imgfile));
		int isz = images.size();
		if(isz > 0){
			if(isz > 1){
				for ( int i = 0; i < isz; i++){
					PlanarImage pi = images.get(i);
					String fullfilename = outfile + "_" + (i+1) + "." + imageType;
					FileOutputStream fos = new FileOutputStream(fullfilename);
					ImageIO.write(pi,imageType,fos);
					fos.close();
					result.add(fullfilename);
					System.out.println("save file as " + fullfilename);
				}
			}else{
				PlanarImage pi = images.get(0);
				String fullfilename = outfile + "." + imageType;
				FileOutputStream fos = new FileOutputStream(fullfilename);
				ImageIO.write(pi,imageType,fos);
				fos.close();
				result.add(fullfilename);
				System.out.println("save file as " + fullfilename);
			}
		}
		return result;
	}
	
	
	/**
	 * Fits a bilevel page inside width by height while keeping its aspect ratio, because the
	 * smaller ratio is used for both axes: a 2000x1000 source into 1000x1000 gives hRatio 1.0 and
	 * wRatio 0.5, so scale 0.5 and a 1000x500 gray result.
	 */
	public static synchronized RenderedOp formatTiffImage(PlanarImage source,int width,int height,RenderingHints hints) {
		float hRatio = (float)height/source.getHeight();
		float wRatio = (float)width/source.getWidth();
		float scale = Math.min(hRatio, wRatio);
		ParameterBlock scale_pb = new ParameterBlock();
		scale_pb.addSource(source).add(scale).add(scale);
		return JAI.create("SubsampleBinaryToGray", scale_pb, hints);
	}
	
	/**
	 * Returns source unchanged when it has no tiff_directory property. Otherwise each axis is
	 * scaled on its own to DEFAULT_RESOLUTION, so a 400 by 200 dpi page gets factors 0.5 and 1.0.
	 * Nearest-neighbour interpolation copies existing pixel values, so bilevel pages stay bilevel;
	 * the two zeros are the x and y translation.
	 */
	public static synchronized PlanarImage formatTiffImage(PlanarImage source,RenderingHints hints) throws Exception{
		//get the TIFFDirectory data to obtain resolution data
		TIFFDirectory dir = (TIFFDirectory)source.getProperty("tiff_directory");
		if (dir != null) {
			//rescale to the default resolution
			float xRes = dir.getFieldAsFloat(X_RESOLUTION);
			float yRes = dir.getFieldAsFloat(Y_RESOLUTION);
			
			float xScaleFactor = DEFAULT_RESOLUTION / xRes;
			float yScaleFactor = DEFAULT_RESOLUTION / yRes;
		
			ParameterBlock pb = new ParameterBlock();
			pb.addSource(source);
			pb.add(xScaleFactor);
			pb.add(yScaleFactor);
			pb.add(0.0F);
			pb.add(0.0F);
			pb.add(Interpolation.getInstance(Interpolation.INTERP_NEAREST));
			RenderedOp rop = JAI.create("scale", pb, hints);
			return rop;
		}
		else return source;		
    }
	
	public static synchronized ArrayList<PlanarImage> loadImage(File imgfile) throws Exception{
		return loadImage(new FileInputStream(imgfile));
	}
	
	/**
	 * Decodes every page of a TIFF stream into a list in page order, each passed through
	 * formatTiffImage. The stream is wrapped to allow seeking backwards, since decoding jumps to
	 * each page's directory offset.
	 */
	public static synchronized ArrayList<PlanarImage> loadImage(InputStream in) throws Exception{
		ArrayList<PlanarImage> images = new ArrayList<PlanarImage>();
		
		SeekableStream s = SeekableStream.wrapInputStream(in, true);
		ParameterBlock pb = new ParameterBlock();
		pb.add(s);

		TIFFDecodeParam param = new TIFFDecodeParam();
		pb.add(param);

		// pb holds this same param object, so setting its IFD offset makes the next JAI.create
		// decode the following page; a next offset of 0 marks the last directory and ends the
		// loop, so a single-page file yields one element.
		long nextOffset = 0L;
			//read every page by following the IFD offsets
			do{
				PlanarImage pi = JAI.create("tiff", pb);
				TIFFDirectory dir = (TIFFDirectory)pi.getProperty("tiff_directory");
				PlanarImage formattedPi = formatTiffImage(pi, null);
				images.add(formattedPi);
				nextOffset = dir.getNextIFDOffset();
				if(nextOffset != 0L)
					param.setIFDOffset(nextOffset);
			}while(nextOffset != 0L);
		return images;
	}
	
	/**
	 * The String and File overloads both end in the InputStream version.
	 */
	public static synchronized ArrayList<PlanarImage> loadImage(String imgfile) throws Exception{
		return loadImage(new File(imgfile));
	}

	/**
	 * Arguments are the input file, an optional output type (default png), an optional output name
	 * (default the input name, extension replaced) and an optional "true" to use
	 * TiffToImageReader. For example "scan.tif jpg out.x" writes out.jpg, or out_1.jpg onward for
	 * several pages, while adding "true" writes out.x_0.jpg onward. With no arguments nothing
	 * happens.
	 */
	public static void main(String[] args) {
		try{
			if(args.length > 0){
				// Turns off JAI's native acceleration so the pure Java code runs.
				System.setProperty("com.sun.media.jai.disableMediaLib", "true");
				String imageType = "png";
				String filename = args[0];
				String tif2jpg = null;
				if(args.length > 1){
					imageType = args[1];
				}
				String outfile = filename;
				if(args.length > 2){
					outfile = args[2];
				}
				if(args.length > 3){
					tif2jpg = args[3];
				}
				if("true".equals(tif2jpg) && outfile != null){
					TiffUtil.TiffToImageReader(filename, outfile);
				}else
					TiffUtil.saveImage(filename,imageType,outfile);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	public static ArrayList<String> saveImage(File imgfile,String outfile) throws Exception{
		return saveImage(imgfile,"png",outfile);
	}
	
	/**
	 * If the fallback also fails, its stack trace is printed and the JAI error is thrown, since
	 * exc is always set by then; if the fallback succeeds, the JAI error is dropped.
	 */
	public static ArrayList<String> saveImage(File imgfile,String imageType,String filename) throws Exception{
		Exception exc = null;
		try{
			return saveImageJAI(imgfile,imageType,filename);
		}catch(Exception ex){
			//fall back to the TIFF plugin reader, keeping the first error
			exc = ex;
			try{
				return saveImageIOReader(imgfile,imageType,filename);
			}catch(Exception ex1){
				ex1.printStackTrace();
				if(exc != null)throw exc;
				throw ex1;
			}
		}
	}

	public static ArrayList<String> saveImage(InputStream imgstream,String imageType,String filename) throws Exception{
		// A null stream returns null, not an empty list. There is no fallback reader on this path.
		if(imgstream == null)return null;
		if(filename == null || filename.trim().length() <= 0)throw new Exception("Not defined file name");
		ArrayList<String> result = new ArrayList<String>();
		String outfile = filename;
		int index = filename.lastIndexOf(".");
		if(index > 0){
			outfile = filename.substring(0,index);
		}
		ArrayList<PlanarImage> images = loadImage(imgstream);
		int isz = images.size();
		if(isz > 0){
			if(isz > 1){
				for ( int i = 0; i < isz; i++){
					PlanarImage pi = images.get(i);
					String fullfilename = outfile + "_" + (i+1) + "." + imageType;
					FileOutputStream fos = new FileOutputStream(fullfilename);
					ImageIO.write(pi,imageType,fos);
					fos.close();
					result.add(fullfilename);
					System.out.println("save file as " + fullfilename);
				}
			}else{
				PlanarImage pi = images.get(0);
				String fullfilename = outfile + "." + imageType;
				FileOutputStream fos = new FileOutputStream(fullfilename);
				ImageIO.write(pi,imageType,fos);
				fos.close();
				result.add(fullfilename);
				System.out.println("save file as " + fullfilename);
			}
		}
		return result;
	}
	
	/**
	 * A null list gives an empty result; with a non-null list, filename must not be null because
	 * its extension is looked up first. Images are written as given, without rescaling.
	 */
	public static ArrayList<String> saveImage(List<PlanarImage> images,String imageType,String filename) throws Exception{
		ArrayList<String> result = new ArrayList<String>();
		if(images != null){
			String outfile = filename;
			int index = filename.lastIndexOf(".");
			if(index > 0){
				outfile = filename.substring(0,index);
			}
			int isz = images.size();
			if(isz > 0){
				if(isz > 1){
					for ( int i = 0; i < isz; i++){
						PlanarImage pi = images.get(i);
						String fullfilename = outfile + "_" + (i+1) + "." + imageType;
						FileOutputStream fos = new FileOutputStream(fullfilename);
						ImageIO.write(pi,imageType,fos);
						fos.close();
						result.add(fullfilename);
						System.out.println("save file as " + fullfilename);
					}
				}else{
					PlanarImage pi = images.get(0);
					String fullfilename = outfile + "." + imageType;
					FileOutputStream fos = new FileOutputStream(fullfilename);
					ImageIO.write(pi,imageType,fos);
					fos.close();
					result.add(fullfilename);
					System.out.println("save file as " + fullfilename);
				}
			}
		}
		return result;
	}
	
	/**
	 * The output name comes from the input name, so scan.tif becomes scan.png, or scan_1.png
	 * onward for several pages.
	 */
	public static ArrayList<String> saveImage(String filename) throws Exception{
		return saveImage(filename,"png",filename);
	}
	
	public static ArrayList<String> saveImage(String filename,String imageType) throws Exception{
		return saveImage(filename,imageType,filename);
	}
	
	public static ArrayList<String> saveImage(String filename,String imageType,String outfile) throws Exception{
		return saveImage(new File(filename),imageType,outfile);
	}
	
	/**
	 * Writes every page as JPEG with each ImageIO reader in turn, numbering from zero and keeping
	 * output whole: "out" gives out_0.jpg, out_1.jpg. Each reader writes to the same names.
	 */
	public static void TiffToImage(String tiff,String output) throws Exception{
		 File tiffFile = new File(tiff);
		 ImageInputStream input = ImageIO.createImageInputStream(tiffFile);
		 try {
			String imageType = "jpg";
			 Iterator<ImageReader> readers = ImageIO.getImageReaders(input);
			  while (readers.hasNext()) {
				  ImageReader reader = readers.next();
				  //each TIFF reader from the start of the file
				  input.seek(0);
				  reader.setInput(input);
				  int imagesno = reader.getNumImages(true);
				  System.out.println("num of images = " + imagesno);
				  for ( int i = 0; i < imagesno; i++){
					  BufferedImage bi = reader.read(i, null);
					  String fullfilename = output + "_" + i + "." + imageType;
					  FileOutputStream fos = new FileOutputStream(fullfilename);
					  ImageIO.write(bi,imageType,fos);
					  fos.close();
					 
					  System.out.println("saving as : " + fullfilename);
				  }
			  }
		 } finally {
		  input.close();
		 }
	}
	
	/**
	 * Decodes only the first page through the JAI TIFF codec, expanding palette entries to shorts,
	 * and encodes its raster as JPEG straight to output, used as given with no suffix.
	 */
	public static void TiffToJpg(String tiff,String output) throws Exception{
		File tiffFile = new File(tiff);
		SeekableStream s = new FileSeekableStream(tiffFile);
		TIFFDecodeParam param = new TIFFDecodeParam();
        param.setDecodePaletteAsShorts(true);
        ImageDecoder dec = ImageCodec.createImageDecoder("tiff", s, param);
        RenderedImage op = dec.decodeAsRenderedImage(0);
		FileOutputStream fos = new FileOutputStream(output);
		JPEGImageEncoder jpeg = JPEGCodec.createJPEGEncoder(fos);
		jpeg.encode(op.getData());
		fos.close();
		System.out.println("saving as : " + output);
	}
	
	/**
	 * Same zero-based naming as TiffToImage, but only the plugin TIFF reader is used; if the
	 * provider returns no reader, nothing is written and no error is raised.
	 */
	public static void TiffToImageReader(String tiff,String output) throws Exception{
		 File tiffFile = new File(tiff);
		 ImageInputStream input = ImageIO.createImageInputStream(tiffFile);
		 try {
			String imageType = "jpg";
				 TIFFImageReaderSpi spi =  new TIFFImageReaderSpi();
				 TIFFImageReader tr = spi.createReaderInstance(input);
				 if(tr != null){
					  tr.setInput(input);
					  int imagesno = tr.getNumImages(true);
					  System.out.println("num of images = " + imagesno);
					  for ( int i = 0; i < imagesno; i++){
						  BufferedImage bi = tr.read(i, null);
						  String fullfilename = output + "_" + i + "." + imageType;
						  FileOutputStream fos = new FileOutputStream(fullfilename);
						  ImageIO.write(bi,imageType,fos);
						  fos.close();
						  System.out.println("saving as : " + fullfilename);
					  }
				 }
		 } finally {
		  input.close();
		 }
	}
	
}
