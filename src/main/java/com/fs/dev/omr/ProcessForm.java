/*
 * Checks a filled-in form image against a prepared template and writes the detected marks. The
 * image is loaded as 8-bit gray and wrapped in ImageManipulation, which is called in a fixed
 * sequence: locate the concentric circles, load the template's config, fields and asc data, then
 * search for marks. The result goes to the image name plus ".dat".
 */
package com.fs.dev.omr;

import java.io.File;
import java.io.IOException;

import net.sourceforge.jiu.data.Gray8Image;

public class ProcessForm {
	
	/**
	 * A null argument returns without doing anything, while a missing file throws IOException
	 * naming it. A template "form.png" needs "form.png.config", "form.png.fields" and
	 * "form.png.asc" beside it, which are the names ProcessTemplate writes.
	 */
	public void process(String templatefilename,String imgfilename) throws Exception{
		if(templatefilename == null)return;
		if(imgfilename == null)return;
		File tmpfile  = new File(templatefilename);
		File imgfile  = new File(imgfilename);
		if(!tmpfile.exists())throw new IOException(templatefilename + " does not existed.");
		if(!imgfile.exists())throw new IOException(imgfilename + " does not existed.");
		File cfgfile  = new File(templatefilename + ".config");
		if(!cfgfile.exists())throw new IOException(templatefilename + ".config does not existed.");
		File fldfile  = new File(templatefilename + ".fields");
		if(!fldfile.exists())throw new IOException(templatefilename + ".fields does not existed.");
		File ascfile  = new File(templatefilename + ".asc");
		if(!ascfile.exists())throw new IOException(templatefilename + ".asc does not existed.");
		Gray8Image grayimage = ImageUtil.readImage(imgfilename);
		ImageManipulation image = new ImageManipulation(grayimage);
		System.out.println("locating concentric ...");
		image.locateConcentricCircles();
		image.readConfig(templatefilename + ".config");
		image.readFields(templatefilename + ".fields");
		image.readAscTemplate(templatefilename + ".asc");
		System.out.println("searching marks ...");
		image.searchMarks();
		image.saveData(imgfilename + ".dat");
	}

	/**
	 * Needs at least two arguments; exceptions are printed rather than rethrown, so the exit looks
	 * normal on failure.
	 */
	public static void main(String[] args) {
		if(args.length > 1){
			try{
				String templatefilename = args[0];
				String imgfilename = args[1];
				ProcessForm p = new ProcessForm();
				p.process(templatefilename, imgfilename);
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}else{
			System.out.println("USAGE : " + ProcessForm.class + " template-file image-file");
		}
	}

}
