/*
 * Reads one study element into its ID and a SeriesXML for each Series element below it, each read
 * guarded so a missing tag keeps its default; toString prints the series beneath a one-space
 * indent.
 */
package TELREBEX;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/******************************************************************************
 *
 *	Handle the Study element of the XML export.
 *
 *	Contains the following elements:
 *
 *	ID:		Unique ID associated with this entry
 *	Series		(n of these)
 *
 *****************************************************************************/

  public class StudyXML
  {
	//-------------------------------------------------------------------------
		private	String		id;
		private	SeriesXML[]	series;

	//-------------------------------------------------------------------------
		public	SeriesXML[]	getSeries()		{ return series; }

	//-------------------------------------------------------------------------
	  public StudyXML( Node nItem )
	  {
		id = "";

		try
		 { id = ((Element)nItem).getElementsByTagName("ID")
				  .item(0).getTextContent(); }
		catch ( Exception e )
		 { }

	  //---------------------------------------------------------------------
		series = null;

		try
		 { NodeList nlSeries = ((Element)nItem).getElementsByTagName("Series");

		   // getElementsByTagName also finds Series elements nested deeper than direct children;
		   // with none, series is an empty array rather than null.
		   series = new SeriesXML[ nlSeries.getLength() ];

		   for ( int i = 0; i < series.length; i++ )
		    { series[ i ] = new SeriesXML( nlSeries.item( i ) ); } }
		catch ( Exception e )
		 { }
	  }

	//-------------------------------------------------------------------------
	 public	String	toString()
	  {
		String tab			= " ";
		String s			= "\n";

						s += String.format( "%sStudy ID = %s\n", tab, id );

		// series stays null only when the lookup itself failed, for example on a null node, and
		// then no series lines are printed.
		if ( null != series )
		 { for ( int i = 0; i < series.length; i++ )
		    { s += String.format( "%sSeries[%d] = %s", tab, i, series[i] ); } }

		return s; }

  } // class StudyXML
