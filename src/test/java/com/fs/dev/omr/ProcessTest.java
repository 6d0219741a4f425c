/*
 * Draws synthetic forms with Java2D into a temporary folder and runs ProcessTemplate and
 * ProcessForm on them. The tests check the .asc and .dat files left beside the images, and the
 * exception messages for a missing circle and for bad field lines.
 */
package com.fs.dev.omr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ProcessTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	//4 rows and 5 columns of marks, the last of the second row left out; filled holds row*5+col, null for all
	private String draw(String name, boolean circles, AffineTransform at, Integer... filled) throws Exception{
		BufferedImage img = new BufferedImage(850, 1100, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 850, 1100);
		g.setColor(Color.BLACK);
		// The transform is set before anything is drawn, so circles and marks move together.
		g.transform(at);
		g.setStroke(new BasicStroke(4));
		// A lone ring with no inner dot, so it is not a concentric circle.
		g.drawOval(680, 60, 50, 50);
		if(circles){
			for(int c : new int[]{60, 800}){
				// The circle centres are 60,75 and 800,1000, since y is c*5/4.
				g.drawOval(c - 25, c * 5 / 4 - 25, 50, 50);
				g.fillOval(c - 10, c * 5 / 4 - 10, 20, 20);
			}
		}
		g.setStroke(new BasicStroke(2));
		for(int r = 0; r < 4; r++){
			// Row 1 starts at column 3, so it has four marks. Index r*5+c therefore still counts
			// its missing fifth cell.
			for(int c = r == 1 ? 3 : 4; c >= 0; c--){
				// Marks are 30x20 with centres at 165+100c, 210+80r. Unfilled marks are outlined
				// only.
				if(filled == null || Arrays.asList(filled).contains(r * 5 + c))g.fillRect(150 + 100 * c, 200 + 80 * r, 30, 20);
				else g.drawRect(150 + 100 * c, 200 + 80 * r, 30, 20);
			}
		}
		File file = new File(dir.getRoot(), name);
		ImageIO.write(img, "png", file);
		return file.getPath();
	}

	private static List<String> lines(String filename) throws Exception{
		return Files.readAllLines(Paths.get(filename));
	}

	@Test
	public void templateThenShiftedScaledTurnedForm() throws Exception{
		// The cast passes a null array, meaning that all marks are filled, rather than an array
		// holding one null.
		String template = draw("template.png", true, new AffineTransform(), (Integer[])null);
		new ProcessTemplate().process(template);
		assertEquals(Arrays.asList("XXXXX", "XXXX.", "XXXXX", "XXXXX"), lines(template + ".asc"));
		Files.write(Paths.get(template + ".fields"), Arrays.asList("# name firstRow firstCol lastRow lastCol labels", "", "q1 1 1 1 5 ABCDE", "q2 2 1 2 5 ABCD", "id 3 1 4 5 0123456789"));
		AffineTransform at = AffineTransform.getTranslateInstance(15, -10);
		at.scale(0.95, 0.95);
		at.rotate(Math.toRadians(1.5));
		// Index 2 is row 0, column 2, which gives label C of q1. Index 11 is row 2, column 1,
		// which gives label 1. Index 18 is row 3, column 3, which is the 9th mark of id and gives
		// label 8, so id is 18.
		String form = draw("form.png", true, at, 2, 11, 18);
		new ProcessForm().process(template, form);
		assertEquals(Arrays.asList("q1=C", "q2=", "id=18"), lines(form + ".dat"));
	}

	@Test
	public void formWithoutCircles() throws Exception{
		try{
			// Only the lone dotless ring is drawn, so no concentric circle can be found.
			new ProcessTemplate().process(draw("blank.png", false, new AffineTransform(), (Integer[])null));
			fail();
		}catch(Exception ex){
			assertEquals("Concentric circles are not found.", ex.getMessage());
		}
	}

	private static void assertFieldsError(String template, String field, String message) throws Exception{
		Files.write(Paths.get(template + ".fields"), Arrays.asList("#", field));
		try{
			// The template image also serves as the form.
			new ProcessForm().process(template, template);
			fail();
		}catch(Exception ex){
			assertTrue(ex.getMessage(), ex.getMessage().contains("line 2 \"" + field + "\"") && ex.getMessage().contains(message));
		}
	}

	@Test
	public void fieldsOutsideTheGridOrWithOtherLabels() throws Exception{
		String template = draw("template.png", true, new AffineTransform(), (Integer[])null);
		new ProcessTemplate().process(template);
		assertFieldsError(template, "q 1 1 5 5 ABCDE", "outside the grid");
		assertFieldsError(template, "q 2 1 2 5 ABCDE", "4 marks but 5 labels");
	}
}
