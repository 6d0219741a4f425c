/*
 * Stand-in for JAI 1.1.3's javax.media.jai.PlanarImage: a BufferedImage with properties, so that ImageIO writes it.
 */
package javax.media.jai;

import java.awt.image.BufferedImage;
import java.util.Hashtable;

public class PlanarImage extends BufferedImage {

	PlanarImage(BufferedImage image, Hashtable<?, ?> properties){
		super(image.getColorModel(), image.getRaster(), image.isAlphaPremultiplied(), properties);
	}
}
