/*
 * Loads a manifest into three parallel lists, all within the constructor: each line that is not
 * blank and does not start with '#' gives a case ID, a modality and a CSV file name, and that file
 * is parsed into a RetinaSamples1990, so index i of caseIDs, modalities and getRetinaSamples()
 * describes the same manifest line.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Scanner;

public class RetinaSamples1990Stack {
	// location of the manifest file
	private String directory      = null;
	private String manifest       = null;
	
	// initialized from directory/manifest
	private ArrayList<String> caseIDs = null;
	private ArrayList<String> modalities = null;
	private ArrayList<String> paths   = null;
	private ArrayList<RetinaSamples1990> retinaSamples = null;
	
	public String getDirectory() { return directory; }
	public String getManifest()  { return manifest;  }
	
	public ArrayList<String> getCaseIDs() { return caseIDs; }
	public ArrayList<String> getModalities() { return modalities; }
	public ArrayList<RetinaSamples1990> getRetinaSamples() { return retinaSamples; }
	
	
	public RetinaSamples1990Stack(String directory, String manifest) 
			throws FileNotFoundException {
		
		this.directory = directory;
		this.manifest  = manifest;
		
		// read in the manifest file
		String filename = directory + manifest;
		// Paths are joined by plain concatenation, so directory must end with a separator; a
		// missing manifest throws FileNotFoundException before any list is created.
		FileInputStream fis = new FileInputStream(new File(filename));
		Scanner scanner = new Scanner(fis);

		caseIDs = new ArrayList<String>();
		modalities = new ArrayList<String>();
		retinaSamples = new ArrayList<RetinaSamples1990>();
		while (scanner.hasNextLine()) {
			String inputLine = scanner.nextLine().trim();
			// each line: caseID modality file
			if (0 == inputLine.length()) continue; // skip blank line
			if (inputLine.startsWith("#")) continue; // skip comment line
			String[] items = inputLine.split("\\s+");
			// Tokens after the third are ignored; a line with fewer than three stops the whole
			// load with an unchecked exception, after the scanner is closed.
			if (items.length < 3) {
				scanner.close();
				throw new RuntimeException(
						"RetinaSamples1990Stack: bad manifest line\n"+inputLine);
			}
			// read the file specified by the third item in the line
			String csv = directory + items[2];
			File csvFile = new File(csv);
			// A missing CSV file ends the load with FileNotFoundException.
			FileInputStream csvFis = new FileInputStream(csvFile);
			RetinaSamples1990 retinaSamples1990 = new RetinaSamples1990(csvFis);
			retinaSamples.add(retinaSamples1990);
			modalities.add(items[1]);
			caseIDs.add(items[0]);
		}
		scanner.close();
	}
}
