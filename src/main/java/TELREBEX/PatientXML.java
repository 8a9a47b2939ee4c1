/*
 * Reads one patient element into three strings and an array of StudyXML built in document order,
 * each study building its own series and images in turn. Every lookup has its own try block, so a
 * missing tag, a null node or a failing nested constructor leaves that field at its default, "" or
 * null, and the parse goes on. toString joins the fields with each study's own text.
 */
package TELREBEX;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/******************************************************************************
 *
 *	Handle the Patient element of the XML export.
 *
 *	Contains the following elements:
 *
 *	ID:		Unique ID associated with this entry
 *	LastName:
 *	FirstNames:
 *	Study		(n of these)
 *
 *****************************************************************************/

  public class PatientXML
  {
	//-------------------------------------------------------------------------
		private	String		id;
		private	String		lastName;
		private	String		firstNames;
		private	StudyXML[]	study;

	//-------------------------------------------------------------------------
		public	StudyXML[]	getStudy()		{ return study; }

	//-------------------------------------------------------------------------
	  public PatientXML( Node nItem )
	  {
		// getElementsByTagName searches all descendants, so item(0) is the first ID in document
		// order below this node; with none, item(0) is null, the call on it throws and the catch
		// keeps the empty string.
		id = "";

		try
		 { id = ((Element)nItem).getElementsByTagName("ID")
				  .item(0).getTextContent(); }
		catch ( Exception e )
		 { }

	  //---------------------------------------------------------------------
		lastName = "";

		try
		 { lastName = ((Element)nItem).getElementsByTagName("LastName")
				  .item(0).getTextContent(); }
		catch ( Exception e )
		 { }

	  //---------------------------------------------------------------------
		firstNames = "";

		try
		 { firstNames = ((Element)nItem).getElementsByTagName("FirstNames")
				  .item(0).getTextContent(); }
		catch ( Exception e )
		 { }

	  //---------------------------------------------------------------------
		study = null;

		try
		 { NodeList nlStudy = ((Element)nItem).getElementsByTagName("Study");

		   // The array is assigned before it is filled, so if a StudyXML constructor throws, study
		   // keeps its full length and the entries from that index on stay null.
		   study = new StudyXML[ nlStudy.getLength() ];

		   for ( int i = 0; i < study.length; i++ )
		    { study[ i ] = new StudyXML( nlStudy.item( i ) ); } }
		catch ( Exception e )
		 { }
	  }

	//-------------------------------------------------------------------------
	 public	String	toString()
	  {
		String s			= "\n";

						s += String.format( "Patient ID = %s\n", id );
						s += String.format( "Last Name = %s\n", lastName );
						s += String.format( "First Names = %s\n", firstNames );

		// study is null when nItem was null, as TELREBEX_2 passes for an export without a Patient;
		// a null entry would print as null.
		if ( null != study )
		 { for ( int i = 0; i < study.length; i++ )
		    { s += String.format( "Study[%d] = %s", i, study[i] ); } }

		return s; }

  } // class PatientXML
