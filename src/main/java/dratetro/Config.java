/*
 * Names of the input and output folders, as plain relative paths.
 */
package dratetro;

/**
 * Folders of the program, relative to where it starts.
 */
public class Config {
    public static final String inputDir = "input";
    public static final String outputDir = "output";
}
