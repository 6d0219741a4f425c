/*
 * Stand-in for JAI 1.1.3's javax.media.jai.JAI: the operations "tiff" (through an ImageIO TIFF plugin),
 * "scale" (nearest pixel; a BufferedImage starts at 0,0, so the translation is left out)
 * and "SubsampleBinaryToGray"; rendering hints are not used.
 */
package javax.media.jai;

import com.sun.media.jai.codec.ImageCodec;
import com.sun.media.jai.codec.SeekableStream;
import com.sun.media.jai.codec.TIFFDecodeParam;
import com.sun.media.jai.codec.TIFFDirectory;

import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.awt.image.renderable.ParameterBlock;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Hashtable;

public class JAI {

	public static RenderedOp create(String name, ParameterBlock pb){
		return create(name, pb, null);
	}

	public static RenderedOp create(String name, ParameterBlock pb, RenderingHints hints){
		switch(name.toLowerCase()){
		case "tiff":
			return tiff((SeekableStream)pb.getObjectParameter(0), (TIFFDecodeParam)pb.getObjectParameter(1));
		case "scale":
			return scale((BufferedImage)pb.getSource(0), pb.getFloatParameter(0), pb.getFloatParameter(1));
		case "subsamplebinarytogray":
			return subsampleBinaryToGray((BufferedImage)pb.getSource(0), pb.getFloatParameter(0), pb.getFloatParameter(1));
		default:
			throw new IllegalArgumentException("Operation " + name + " is not stood in for.");
		}
	}

	/** the page whose IFD starts at the param's offset, the first page by default */
	private static RenderedOp tiff(SeekableStream stream, TIFFDecodeParam param){
		try{
			int page = 0;
			TIFFDirectory dir = new TIFFDirectory(stream, page);
			while(param.getIFDOffset() != null && dir.getIFDOffset() != param.getIFDOffset()){
				dir = new TIFFDirectory(stream, ++page);
			}
			Hashtable<String, Object> properties = new Hashtable<String, Object>();
			properties.put("tiff_directory", dir);
			return new RenderedOp((BufferedImage)ImageCodec.createImageDecoder("tiff", stream, param).decodeAsRenderedImage(page), properties);
		}catch(IOException ex){
			throw new UncheckedIOException(ex);
		}
	}

	private static RenderedOp scale(BufferedImage source, float xScale, float yScale){
		WritableRaster in = source.getRaster();
		WritableRaster out = in.createCompatibleWritableRaster(Math.max(1, Math.round(source.getWidth() * xScale)), Math.max(1, Math.round(source.getHeight() * yScale)));
		for(int y = 0; y < out.getHeight(); y++){
			for(int x = 0; x < out.getWidth(); x++){
				out.setDataElements(x, y, in.getDataElements((int)(x / xScale), (int)(y / yScale), null));
			}
		}
		return new RenderedOp(new BufferedImage(source.getColorModel(), out, source.isAlphaPremultiplied(), null), null);
	}

	/** each output pixel the share of white in the source pixels that it covers */
	private static RenderedOp subsampleBinaryToGray(BufferedImage source, float xScale, float yScale){
		// JAI requires a bilevel source and scale factors of at most 1; this stub checks neither
		// and reads the low byte of any pixel's RGB.
		BufferedImage out = new BufferedImage(Math.max(1, (int)(source.getWidth() * xScale)), Math.max(1, (int)(source.getHeight() * yScale)), BufferedImage.TYPE_BYTE_GRAY);
		for(int y = 0; y < out.getHeight(); y++){
			int y0 = (int)(y / yScale);
			int y1 = Math.max(y0 + 1, Math.min(source.getHeight(), (int)((y + 1) / yScale)));
			for(int x = 0; x < out.getWidth(); x++){
				int x0 = (int)(x / xScale);
				int x1 = Math.max(x0 + 1, Math.min(source.getWidth(), (int)((x + 1) / xScale)));
				int white = 0;
				for(int v = y0; v < y1; v++){
					for(int u = x0; u < x1; u++)white += source.getRGB(u, v) & 0xff;
				}
				out.getRaster().setSample(x, y, 0, white / ((x1 - x0) * (y1 - y0)));
			}
		}
		return new RenderedOp(out, null);
	}
}
