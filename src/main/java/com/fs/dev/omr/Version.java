/*
 * Provides version text for the version interface: fetchDefinition returns the class name followed
 * by one change entry per line, and fetchVersion returns the class name with a revision tag that
 * repeats the identifier of the last entry.
 */
package com.fs.dev.omr;

import com.fs.interfaces.VersionDefinitionInterface;

public class Version implements VersionDefinitionInterface {

	public String fetchDefinition() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(Version.class + "\n");
		buffer.append("FS-20120417-094545 : Start version definition.\n");
		buffer.append("FS-20140123-124555 : Can convert tif to png.\n");
		buffer.append("FS-20140124-103545 : TiffUtil class provided.\n");
		buffer.append("FS-20140814-105000 : TiffUtil can load with parameter as input stream.\n");
		buffer.append("FS-20140905-162324 : TiffUtil using plugin ImageIO to convert TIFF with old style compression type.\n");
		return buffer.toString();
	}

	public String fetchVersion() {
		return Version.class + "=$Revision: FS-20140905-162324 $\n";
	}

}
