/*
 * Prepares a template from a blank form image: it loads it as gray, locates the concentric circles
 * and then the marks, and writes filename + ".asc" and filename + ".config", two of the sidecar
 * files ProcessForm requires.
 */
package com.fs.dev.omr;

import java.io.File;
import java.io.IOException;

import net.sourceforge.jiu.data.Gray8Image;

public class ProcessTemplate {

	public void process(String filename) throws Exception{
		if(filename == null)return;
		File file  = new File(filename);
		if(!file.exists())throw new IOException(filename + " does not existed.");
		Gray8Image grayimage = ImageUtil.readImage(filename);
		ImageManipulation image = new ImageManipulation(grayimage);
		System.out.println("locating concentric ...");
		image.locateConcentricCircles();
		System.out.println("locating marks ...");
		image.locateMarks();
		image.writeAscTemplate(filename + ".asc");
		image.writeConfig(filename + ".config");
	}

	/**
	 * One argument, the template image path; errors are printed, not rethrown.
	 */
	public static void main(String[] args) {
		if(args.length > 0){
			try{
				String filename = args[0];
				ProcessTemplate p = new ProcessTemplate();
				p.process(filename);
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}else{
			System.out.println("USAGE " + ProcessTemplate.class + " template-file");
		}
	}

}
