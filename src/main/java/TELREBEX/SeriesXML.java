/*
 * Reads one series element: its ID and modality text, and an ImageXML for every Image element
 * below it, in document order. Each lookup is guarded on its own, so a missing tag keeps the empty
 * string, and a failure before the array exists leaves images null, which callers such as
 * ImagePlusEnFace, indexing getImages() directly, do not check.
 */
package TELREBEX;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/******************************************************************************
 *
 *	Handle the Series element of the XML export; a Series holds the
 *	images of one acquisition.
 *
 *	Contains the following elements:
 *
 *	ID:		Unique ID associated with this entry
 *	Modality:	OCT, OP or OT
 *	Image		(n of these)
 *
 *****************************************************************************/

  public class SeriesXML
  {
	//-------------------------------------------------------------------------
		private	String		id;
		private	String		modality;
		private	ImageXML[]	images;

	//-------------------------------------------------------------------------
		public	String		getModality()		{ return modality; }
		public	ImageXML[]	getImages()		{ return images; }

	//-------------------------------------------------------------------------
	  public SeriesXML( Node nItem )
	  {
		id = "";

		try
		 { id = ((Element)nItem).getElementsByTagName("ID")
				  .item(0).getTextContent(); }
		catch ( Exception e )
		 { }

	  //---------------------------------------------------------------------
		modality = "";

		try
		 { modality = ((Element)nItem).getElementsByTagName("Modality")
				  .item(0).getTextContent(); }
		catch ( Exception e )
		 { }

	  //---------------------------------------------------------------------
		images = null;

		try
		 { NodeList nlImage = ((Element)nItem).getElementsByTagName("Image");

		   // With no Image element the array has length zero, not null; a failing ImageXML
		   // constructor leaves that entry and those after it null.
		   images = new ImageXML[ nlImage.getLength() ];

		   for ( int i = 0; i < images.length; i++ )
		    { images[ i ] = new ImageXML( nlImage.item( i ) ); } }
		catch ( Exception e )
		 { }
	  }

	//-------------------------------------------------------------------------
	 public	String	toString()
	  {
		// Two spaces put series lines one step deeper than the one-space study lines, so the
		// printed tree shows its nesting.
		String tab			= "  ";
		String s			= "\n";

						s += String.format( "%sSeries ID = %s\n", tab, id );
						s += String.format( "%sModality = %s\n", tab, modality );

		if ( null != images )
		 { for ( int i = 0; i < images.length; i++ )
		    { s += String.format( "%sImage[%d] = %s", tab, i, images[i] ); } }

		return s; }

  } // class SeriesXML
