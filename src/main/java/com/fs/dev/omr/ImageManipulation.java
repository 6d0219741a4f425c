/*
 * Finds dark 8-connected blobs in a grayscale form and uses them to read marked answers.
 * locateConcentricCircles must run first, because it fills the blob list and the two registration
 * circles. For a template, locateMarks then measures the mark size and the row and column centres,
 * and writeAscTemplate and writeConfig store them. For a form, readConfig loads those template
 * values, and readFields needs them to check ranges. readAscTemplate then assigns grid cells to
 * the fields, and searchMarks maps each cell onto the form through the two circles before saveData
 * writes one value per field.
 */
package com.fs.dev.omr;

import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import net.sourceforge.jiu.data.Gray8Image;

public class ImageManipulation {
	/**
	 * A sample below 128 counts as dark, so 128 itself is light.
	 */
	private final static int THRESHOLD = 128;
	private final static char MARK = 'X';
	private final static char NO_MARK = '.';

	private Gray8Image image;
	/**
	 * Set by locateConcentricCircles and read again by locateMarks.
	 */
	private List<Blob> blobs;
	//outer rings of the top-left and the bottom-right concentric circles
	private Blob[] circles;
	//template's circle centres x1,y1,x2,y2
	private double[] templateCircles;
	//mark width,height
	private double[] markSize;
	/**
	 * Centre y of each mark row, in ascending order, taken either from locateMarks or from the
	 * template through readConfig.
	 */
	private double[] rows;
	private double[] cols;
	/**
	 * grid[row][col] is true where some mark blob lies nearest to that row and column centre.
	 */
	private boolean[][] grid;
	private List<Field> fields = new ArrayList<Field>();

	/**
	 * Grows one pixel at a time, keeping its bounding box, pixel count and coordinate sums so the
	 * centroid needs no second pass.
	 */
	static class Blob {
		int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = -1, maxY = -1, count;
		long sumX, sumY;

		void add(int x, int y){
			minX = Math.min(minX, x);
			minY = Math.min(minY, y);
			maxX = Math.max(maxX, x);
			maxY = Math.max(maxY, y);
			sumX += x;
			sumY += y;
			count++;
		}

		/**
		 * findBlobs adds at least the start pixel, so count is never zero for its blobs.
		 */
		double cx(){
			return (double)sumX / count;
		}

		double cy(){
			return (double)sumY / count;
		}

		int width(){
			return maxX - minX + 1;
		}

		int height(){
			return maxY - minY + 1;
		}

		/**
		 * The test is strict on all four edges, so a blob is never inside itself or inside a blob
		 * with the same box.
		 */
		boolean inside(Blob b){
			return minX > b.minX && maxX < b.maxX && minY > b.minY && maxY < b.maxY;
		}
	}

	/**
	 * One line of the fields file; the label at index i names the mark at index i of marks.
	 */
	static class Field {
		String name, labels, line, value = "";
		int firstRow, firstCol, lastRow, lastCol;
		//row,col of each mark in reading order
		List<int[]> marks = new ArrayList<int[]>();
	}

	public ImageManipulation(Gray8Image image){
		this.image = image;
	}

	private boolean dark(int x, int y){
		return image.getSample(x, y) < THRESHOLD;
	}

	//8-connected sets of dark pixels
	private List<Blob> findBlobs(){
		int w = image.getWidth(), h = image.getHeight();
		// A pixel's index is y*w+x. Each pixel is marked seen before it is pushed, so it is pushed
		// at most once and w*h stack slots always suffice.
		boolean[] seen = new boolean[w * h];
		int[] stack = new int[w * h];
		List<Blob> result = new ArrayList<Blob>();
		// The scan is row-major, so blobs are listed in the order of their first pixel, top row
		// first.
		for(int start = 0; start < w * h; start++){
			if(seen[start] || !dark(start % w, start / w))continue;
			Blob blob = new Blob();
			int top = 0;
			stack[top++] = start;
			seen[start] = true;
			while(top > 0){
				int p = stack[--top], x = p % w, y = p / w;
				blob.add(x, y);
				// The 3x3 window, clamped at the image edges, also visits the pixel itself, which
				// is already seen and is skipped.
				for(int ny = Math.max(0, y - 1); ny <= Math.min(h - 1, y + 1); ny++){
					for(int nx = Math.max(0, x - 1); nx <= Math.min(w - 1, x + 1); nx++){
						int q = ny * w + nx;
						if(!seen[q] && dark(nx, ny)){
							seen[q] = true;
							stack[top++] = q;
						}
					}
				}
			}
			result.add(blob);
		}
		return result;
	}

	public void locateConcentricCircles() throws Exception{
		blobs = findBlobs();
		List<Blob> found = new ArrayList<Blob>();
		for(Blob outer : blobs){
			int size = Math.max(outer.width(), outer.height());
			// A candidate ring must be at least 8 pixels and about square. For example, a 52x54
			// blob has size 54 and allows a gap of 54/5=10, so its gap of 2 passes.
			if(size < 8 || Math.abs(outer.width() - outer.height()) > size / 5)continue;
			for(Blob inner : blobs){
				// An inner blob counts when its centroid is within max(2, size/20) of the ring's
				// centroid, which is 2.7 pixels for size 54.
				if(inner.inside(outer) && Math.hypot(inner.cx() - outer.cx(), inner.cy() - outer.cy()) <= Math.max(2, size / 20.0)){
					found.add(outer);
					break;
				}
			}
		}
		//the outermost rings, from the top-left to the bottom-right
		List<Blob> rings = found.stream().filter(b -> found.stream().noneMatch(b::inside))
				.sorted(Comparator.comparingDouble(b -> b.cx() + b.cy())).collect(Collectors.toList());
		// A ring that is itself inside another found ring is dropped, so each circle counts once.
		// Sorting by cx+cy puts the top-left ring first and the bottom-right one last: centres at
		// 60,75 and 800,1000 give sums of 135 and 1800.
		if(rings.size() < 2)throw new Exception("Concentric circles are not found.");
		circles = new Blob[]{rings.get(0), rings.get(rings.size() - 1)};
		System.out.println("concentric circles at " + join(circles[0].cx(), circles[0].cy()) + " and " + join(circles[1].cx(), circles[1].cy()));
	}

	/**
	 * Needs blobs and circles from locateConcentricCircles.
	 */
	public void locateMarks(){
		List<Blob> marks = new ArrayList<Blob>();
		for(Blob b : blobs){
			// Specks of fewer than 4 pixels are skipped, as are both rings and everything inside
			// them, such as the centre dots.
			if(b.count >= 4 && b != circles[0] && b != circles[1] && !b.inside(circles[0]) && !b.inside(circles[1]))marks.add(b);
		}
		// Medians assume that marks outnumber other blobs.
		markSize = new double[]{median(marks.stream().mapToDouble(Blob::width).toArray()), median(marks.stream().mapToDouble(Blob::height).toArray())};
		// A blob is kept only within half the median of each side: with a median width of 32,
		// widths from 16 to 48 stay.
		marks.removeIf(b -> Math.abs(b.width() - markSize[0]) > markSize[0] / 2 || Math.abs(b.height() - markSize[1]) > markSize[1] / 2);
		rows = cluster(marks.stream().mapToDouble(Blob::cy).toArray(), markSize[1]);
		cols = cluster(marks.stream().mapToDouble(Blob::cx).toArray(), markSize[0]);
		grid = new boolean[rows.length][cols.length];
		// Each mark sets the cell of its nearest row and column centre, and two marks in one cell
		// set it once.
		for(Blob b : marks)grid[nearest(rows, b.cy())][nearest(cols, b.cx())] = true;
		System.out.println(marks.size() + " marks in " + rows.length + " rows and " + cols.length + " columns");
	}

	/**
	 * Sorts the caller's array in place. For an even count this is the upper middle value, and an
	 * empty array throws.
	 */
	private static double median(double[] values){
		Arrays.sort(values);
		return values[values.length / 2];
	}

	//the mean of each run of sorted values that lie closer than half a mark
	private static double[] cluster(double[] values, double size){
		// For example, 10, 11, 30 and 31 with size 8 split at the gap of 19, which exceeds 4,
		// giving 10.5 and 30.5.
		Arrays.sort(values);
		List<Double> result = new ArrayList<Double>();
		double sum = 0;
		int n = 0;
		for(int i = 0; i < values.length; i++){
			if(n > 0 && values[i] - values[i - 1] > size / 2){
				result.add(sum / n);
				sum = 0;
				n = 0;
			}
			sum += values[i];
			n++;
		}
		if(n > 0)result.add(sum / n);
		return result.stream().mapToDouble(Double::doubleValue).toArray();
	}

	private static int nearest(double[] positions, double value){
		int best = 0;
		for(int i = 1; i < positions.length; i++){
			// On a tie the lower index wins, and an empty array gives 0.
			if(Math.abs(positions[i] - value) < Math.abs(positions[best] - value))best = i;
		}
		return best;
	}

	private static String join(double... values){
		return Arrays.stream(values).mapToObj(String::valueOf).collect(Collectors.joining(","));
	}

	/**
	 * Reverses join through Double.parseDouble. A null argument, such as a missing config key,
	 * throws at values.split.
	 */
	private static double[] split(String values){
		return Arrays.stream(values.split(",")).mapToDouble(Double::parseDouble).toArray();
	}

	public void writeAscTemplate(String filename) throws IOException{
		PrintWriter out = new PrintWriter(filename);
		for(boolean[] row : grid){
			StringBuilder line = new StringBuilder();
			// One text line per grid row, with X for a found mark and a dot for a gap.
			for(boolean mark : row)line.append(mark ? MARK : NO_MARK);
			out.println(line);
		}
		out.close();
		System.out.println("save file as " + filename);
	}

	public void writeConfig(String filename) throws IOException{
		PrintWriter out = new PrintWriter(filename);
		// Only the two circle centres are stored, as x1,y1,x2,y2, which readConfig loads into
		// templateCircles.
		out.println("circles=" + join(circles[0].cx(), circles[0].cy(), circles[1].cx(), circles[1].cy()));
		out.println("markSize=" + join(markSize));
		out.println("rows=" + join(rows));
		out.println("cols=" + join(cols));
		out.close();
		System.out.println("save file as " + filename);
	}

	/**
	 * Replaces markSize, rows and cols with the template's, so it must come before readFields and
	 * searchMarks.
	 */
	public void readConfig(String filename) throws IOException{
		Properties config = new Properties();
		FileReader in = new FileReader(filename);
		config.load(in);
		in.close();
		templateCircles = split(config.getProperty("circles"));
		markSize = split(config.getProperty("markSize"));
		rows = split(config.getProperty("rows"));
		cols = split(config.getProperty("cols"));
	}

	//name firstRow firstCol lastRow lastCol labels, rows and columns of the .asc counted from 1
	public void readFields(String filename) throws IOException{
		List<String> lines = Files.readAllLines(Paths.get(filename));
		for(int i = 0; i < lines.size(); i++){
			String line = lines.get(i).trim();
			// Blank lines and lines starting with # are skipped but still count toward the line
			// number in messages.
			if(line.isEmpty() || line.startsWith("#"))continue;
			// At least six whitespace-separated parts are needed; any extra parts are ignored.
			String[] parts = line.split("\\s+");
			Field field = new Field();
			field.line = filename + " line " + (i + 1) + " \"" + line + "\"";
			field.name = parts[0];
			field.firstRow = Integer.parseInt(parts[1]);
			field.firstCol = Integer.parseInt(parts[2]);
			field.lastRow = Integer.parseInt(parts[3]);
			field.lastCol = Integer.parseInt(parts[4]);
			field.labels = parts[5];
			// Only the lower bounds of the first cell and the upper bounds of the last cell are
			// checked. In a 4-row grid, "q 1 1 5 5" fails because lastRow 5 exceeds 4.
			if(field.firstRow < 1 || field.firstCol < 1 || field.lastRow > rows.length || field.lastCol > cols.length){
				throw new IOException(field.line + " names a cell outside the grid of " + rows.length + " rows and " + cols.length + " columns.");
			}
			fields.add(field);
		}
	}

	//each field's marks: the mark characters in its rectangle, in reading order
	public void readAscTemplate(String filename) throws IOException{
		List<String> lines = Files.readAllLines(Paths.get(filename));
		for(Field field : fields){
			for(int r = field.firstRow; r <= field.lastRow; r++){
				for(int c = field.firstCol; c <= field.lastCol; c++){
					// Field rows and columns count from 1 and the .asc lines from 0. Marks are
					// added row by row, left to right, and this order is the order of the labels.
					if(lines.get(r - 1).charAt(c - 1) == MARK)field.marks.add(new int[]{r - 1, c - 1});
				}
			}
			// In a grid whose second row holds 4 marks, "q 2 1 2 5 ABCDE" fails with 4 marks but 5
			// labels.
			if(field.marks.size() != field.labels.length()){
				throw new IOException(field.line + " has " + field.marks.size() + " marks but " + field.labels.length() + " labels.");
			}
		}
	}

	//maps the template's marks onto this image through the two circles: shift, scale and turn
	public void searchMarks(){
		// Treating each vector as a complex number, a+bi is the form vector between the circles
		// divided by the template vector. It therefore turns and scales any template offset onto
		// the form. An unchanged form gives a=1 and b=0, and a form at half size with no turn
		// gives a=0.5 and b=0.
		double tx = templateCircles[2] - templateCircles[0], ty = templateCircles[3] - templateCircles[1];
		double fx = circles[1].cx() - circles[0].cx(), fy = circles[1].cy() - circles[0].cy();
		double a = (fx * tx + fy * ty) / (tx * tx + ty * ty), b = (fy * tx - fx * ty) / (tx * tx + ty * ty);
		double scale = Math.hypot(a, b);
		//the inner half of a mark, so that the outline of an empty mark doesn't count
		int hw = (int)Math.max(1, markSize[0] * scale / 4), hh = (int)Math.max(1, markSize[1] * scale / 4);
		for(Field field : fields){
			StringBuilder value = new StringBuilder();
			for(int i = 0; i < field.marks.size(); i++){
				// The offset of the mark's template row and column centre from the template's
				// first circle.
				double dx = cols[field.marks.get(i)[1]] - templateCircles[0], dy = rows[field.marks.get(i)[0]] - templateCircles[1];
				// Turning and scaling the offset and adding it to the form's first circle gives
				// the expected mark centre.
				int x = (int)Math.round(circles[0].cx() + a * dx - b * dy), y = (int)Math.round(circles[0].cy() + b * dx + a * dy);
				int filled = 0, all = 0;
				// The window is clipped to the image, so all counts only the pixels that were
				// examined.
				for(int v = Math.max(0, y - hh); v <= Math.min(image.getHeight() - 1, y + hh); v++){
					for(int u = Math.max(0, x - hw); u <= Math.min(image.getWidth() - 1, x + hw); u++){
						if(dark(u, v))filled++;
						all++;
					}
				}
				// A mark is filled when more than half of its window is dark. The value joins the
				// labels of filled marks in reading order and is empty when none is filled.
				if(filled * 2 > all)value.append(field.labels.charAt(i));
			}
			field.value = value.toString();
		}
	}

	public void saveData(String filename) throws IOException{
		PrintWriter out = new PrintWriter(filename);
		// One name=value line per field, in the order of the fields file.
		for(Field field : fields)out.println(field.name + "=" + field.value);
		out.close();
		System.out.println("save file as " + filename);
	}

}
