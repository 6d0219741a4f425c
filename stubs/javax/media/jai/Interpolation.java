/*
 * Stand-in for JAI 1.1.3's javax.media.jai.Interpolation: the "scale" stand-in always takes the nearest pixel.
 */
package javax.media.jai;

public class Interpolation {
	public static final int INTERP_NEAREST = 0;

	public static Interpolation getInstance(int type){
		// The type is ignored here; JAI returns a nearest, bilinear or bicubic instance.
		return new Interpolation();
	}
}
