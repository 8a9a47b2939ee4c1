package TELREBEX;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/******************************************************************************
 *
 *	Handle one SegLine element of an Image's Segmentation.
 *
 *	Contains the following elements:
 *
 *	Name:		name of the segmented layer boundary
 *	Array:		y positions, one per A-scan, separated by white space
 *
 *****************************************************************************/

  public class SegLineXML
  {
	//-------------------------------------------------------------------------
		private	String	name;
		private	float[]	yPix;

	//-------------------------------------------------------------------------
		public	float[]	getYPix()		{ return yPix; }

	//-------------------------------------------------------------------------
	  public SegLineXML( Node nItem )
	  {
		name = "";

		try
		 { name = ((Element)nItem).getElementsByTagName("Name")
				  .item(0).getTextContent(); }
		catch ( Exception e )
		 { }

	  //---------------------------------------------------------------------
		yPix = new float[ 0 ];

		// An unreadable item or an empty Array (split gives one empty string) throws, and yPix
		// stays the empty array.
		try
		 { String[] items = ((Element)nItem).getElementsByTagName("Array")
				  .item(0).getTextContent().trim().split("\\s+");

		   float[] values = new float[ items.length ];

		   for ( int i = 0; i < items.length; i++ )
		    { values[ i ] = Float.parseFloat( items[ i ] ); }

		   // Assigned only once every item is parsed: all values or none.
		   yPix = values; }
		catch ( Exception e )
		 { }
	  }

	//-------------------------------------------------------------------------
	 public	String	toString()
	  {
		// Points may include the missing-point value that TELREBEX_2.isValid rejects.
		return String.format( "%s (%d points)\n", name, yPix.length ); }

  } // class SegLineXML
