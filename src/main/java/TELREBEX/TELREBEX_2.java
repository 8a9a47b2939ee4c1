/*
 * Parses an export file with the JDK's DOM parser and wraps its first Patient element in a
 * PatientXML, which builds the study, series and image objects below it. A file that cannot be
 * read or parsed throws a RuntimeException carrying the path and the parser's message; failures
 * after parsing are swallowed, leaving patient null or partly filled.
 */
package TELREBEX;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/******************************************************************************
 *
 *	Parse a Heidelberg Spectralis XML export:
 *
 *	HEYEX
 *		BODY
 *			Patient
 *				Study
 *					Series
 *						Image (see ImageXML)
 *
 *****************************************************************************/

  public class TELREBEX_2
  {
	//-------------------------------------------------------------------------
		private	String		path;
		private	PatientXML	patient;

	//-------------------------------------------------------------------------
		public	PatientXML	getPatient()		{ return patient; }

	//-------------------------------------------------------------------------
	  public TELREBEX_2( String path )
	  {
		this.path = path;

		Document doc;

		try
		 { doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				  .parse( new File( path ) ); }
		catch ( Exception e )
		 { throw new RuntimeException( "TELREBEX_2: cannot parse " + path + " : " + e.getMessage() ); }

	  //---------------------------------------------------------------------
		patient = null;

		try
		 { Node nPatient = doc.getElementsByTagName("Patient").item(0);

		   patient = new PatientXML( nPatient ); }
		catch ( Exception e )
		 { }
	  }

	//-------------------------------------------------------------------------
	/** false for a segmentation value that marks a missing point
	 *  (Heidelberg writes the largest float, 3.4028235E38) and for NaN */
	 public	boolean	isValid( float y )
	  {
		// Positive infinity also compares false, while negative values and ordinary positions such
		// as 250.5f are valid.
		return y < Float.MAX_VALUE; }

	//-------------------------------------------------------------------------
	 public	String	toString()
	  {
		return String.format( "File = %s\n%s", path, patient ); }

	//-------------------------------------------------------------------------
	public static void main( String args[] )
	 { if ( args.length < 1 )
	    { System.err.printf( "usage: TELREBEX_2 export.xml\n" );
	      return; }

	   // Printing calls toString, which writes the path and then the whole patient tree.
	   System.out.print( new TELREBEX_2( args[0] ) ); }

  } // class TELREBEX_2
