/*
 * Declares two string getters, one for a definition and one for a version.
 */
package com.fs.interfaces;

public interface VersionDefinitionInterface {

	public String fetchDefinition();

	public String fetchVersion();

}
