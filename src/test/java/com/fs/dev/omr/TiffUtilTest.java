/*
 * Builds small uncompressed TIFF files byte by byte and calls TiffUtil's public methods on them.
 * The tests check the images written by name and size, and the gray values of one binary page. A
 * last test checks Version's version string.
 */
package com.fs.dev.omr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.media.jai.PlanarImage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.fs.interfaces.VersionDefinitionInterface;

public class TiffUtilTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	//an uncompressed BlackIsZero TIFF, a page for each width and height, every byte of its pixels fill; resolution 0 for none
	private String tiff(String name, int bits, int resolution, int fill, int... sizes) throws Exception{
		// The whole file must fit in 64 KiB.
		ByteBuffer b = ByteBuffer.allocate(1 << 16).order(ByteOrder.LITTLE_ENDIAN);
		// The header gives little-endian order, the magic number 42, and a first IFD at offset 8.
		b.put("II".getBytes()).putShort((short)42).putInt(8);
		for(int p = 0; p < sizes.length; p += 2){
			// With no resolution the last two entries are dropped. The rational follows the count,
			// the 12-byte entries and the next-IFD offset: for the first page with 9 entries,
			// rational=8+6+108=122 and data=130.
			int n = resolution > 0 ? 9 : 7, rational = b.position() + 6 + 12 * n, data = rational + 8;
			// Rows are rounded up to whole bytes, and the next IFD starts on an even offset. A
			// 100x60 8-bit page has 6000 bytes, so next=(130+6000+1)/2*2=6130.
			int length = (sizes[p] * bits + 7) / 8 * sizes[p + 1], next = (data + length + 1) / 2 * 2;
			// Both resolution tags point at one shared rational.
			int[][] entries = {{256, 3, sizes[p]}, {257, 3, sizes[p + 1]}, {258, 3, bits}, {259, 3, 1}, {262, 3, 1}, {273, 4, data}, {279, 4, length}, {282, 5, rational}, {283, 5, rational}};
			b.putShort((short)n);
			for(int i = 0; i < n; i++){
				b.putShort((short)entries[i][0]).putShort((short)entries[i][1]).putInt(1);
				// A SHORT value is left-justified in the 4-byte value field.
				if(entries[i][1] == 3)b.putShort((short)entries[i][2]).putShort((short)0);
				else b.putInt(entries[i][2]);
			}
			// 0 ends the IFD chain. The rational is resolution/1.
			b.putInt(p + 2 < sizes.length ? next : 0).putInt(resolution).putInt(1);
			while(b.position() < next)b.put((byte)fill);
		}
		File file = new File(dir.getRoot(), name);
		Files.write(file.toPath(), Arrays.copyOf(b.array(), b.position()));
		return file.getPath();
	}

	private void assertSize(String filename, int width, int height) throws Exception{
		BufferedImage img = ImageIO.read(new File(dir.getRoot(), filename));
		assertEquals(width + "x" + height, img.getWidth() + "x" + img.getHeight());
	}

	@Test
	public void everyPageRescaledTo200dpi() throws Exception{
		// 100 dpi pages doubled to 200 dpi: 100x60 becomes 200x120 and 80x40 becomes 160x80.
		TiffUtil.main(new String[]{tiff("in.tif", 8, 100, 0x80, 100, 60, 80, 40)});
		assertEquals(Arrays.asList("in.tif", "in_1.png", "in_2.png"), Arrays.asList(dir.getRoot().list()).stream().sorted().toList());
		assertSize("in_1.png", 200, 120);
		assertSize("in_2.png", 160, 80);
	}

	@Test
	public void withoutResolutionThroughThePluginReaderAndNotATiffFails() throws Exception{
		// Without resolution tags the one page keeps its own size.
		assertEquals(1, TiffUtil.saveImage(tiff("plain.tif", 8, 0, 0x80, 50, 30), "png", dir.getRoot() + "/out.png").size());
		assertSize("out.png", 50, 30);
		Files.write(new File(dir.getRoot(), "text.tif").toPath(), "not a TIFF".getBytes());
		try{
			TiffUtil.saveImage(dir.getRoot() + "/text.tif");
			fail();
		}catch(Exception ex){
			// Only plain.tif, out.png and text.tif are present, so the failed call wrote nothing.
			assertEquals(3, dir.getRoot().list().length);
		}
	}

	@Test
	public void otherCalls() throws Exception{
		String in = tiff("in.tif", 8, 200, 0x80, 30, 20, 40, 10);
		TiffUtil.TiffToImageReader(in, dir.getRoot() + "/out");
		assertSize("out_0.jpg", 30, 20);
		assertSize("out_1.jpg", 40, 10);
		// all_1 is the second page.
		TiffUtil.TiffToImage(in, dir.getRoot() + "/all");
		assertSize("all_1.jpg", 40, 10);
		TiffUtil.TiffToJpg(in, dir.getRoot() + "/one.jpg");
		assertSize("one.jpg", 30, 20);
		//4 black pixels then 4 white, scaled by a quarter into gray
		PlanarImage gray = TiffUtil.formatTiffImage(TiffUtil.loadImage(tiff("bw.tif", 1, 200, 0x0f, 64, 32)).get(0), 16, 16, null);
		assertEquals(16 + "x" + 8, gray.getWidth() + "x" + gray.getHeight());
		assertEquals(Arrays.asList(0, 255), Arrays.asList(gray.getRaster().getSample(0, 0, 0), gray.getRaster().getSample(1, 0, 0)));
	}

	@Test
	public void version(){
		VersionDefinitionInterface version = new Version();
		assertTrue(version.fetchVersion().contains("FS-20140905-162324"));
	}
}
