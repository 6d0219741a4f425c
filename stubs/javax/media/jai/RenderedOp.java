/*
 * Stand-in for JAI 1.1.3's javax.media.jai.RenderedOp: the result of JAI.create, computed at once.
 */
package javax.media.jai;

import java.awt.image.BufferedImage;
import java.util.Hashtable;

public class RenderedOp extends PlanarImage {

	RenderedOp(BufferedImage image, Hashtable<?, ?> properties){
		super(image, properties);
	}
}
