/*
 * Builds an in-memory record of one image entry from a DOM element. The constructor reads child
 * values into fields and getters expose them. Each group of values is read in its own try block. A
 * missing element, a failed cast or unparsable text leaves that group at its default, and reading
 * moves on to the next group. Child lookups use getElementsByTagName, which searches all
 * descendants and takes the first match in document order. Each SegLine node is handed to
 * SegLineXML. equals compares identity, hashCode uses the ID, and toString gives an indented text
 * dump.
 */
package TELREBEX;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/******************************************************************************
 *
 *	Handle the imageXML element from VOL.xml; ImageXML is a unit
 *	containing one image.
 *
 *	Contains the following elements:
 *
 *	ID:		Unique ID associated with this entry
 *	ImageNumber:	
 *	Laterality:
 *	AcquisitionTime
 *		Time
 *			Hour
 *			Minute
 *			Second
 *			UTCBias
 *	Injection
 *		Time
 *			Hour
 *			Minute
 *			Second
 *			UTCBias
 *	ImageType
 *		Type
 *		LightSource
 *		PairType
 *	Segmentation
 *		NumSegmentations
 *		SegLine (n of these)
 *	OphthalmicAcquisitionContext
 *		Width
 *		Height
 *		ScaleX
 *		ScaleY
 *		Angle
 *		SensorGain
 *		AutoSensorGain
 *		Resolution
 *		NumAve
 *		ImageQuality
 *		PositionWithinTolerance
 *		EDI
 *		Focus
 *		Depth
 *		Start
 *			X
 *			Y
 *		End
 *			X
 *			Y
 *		Center
 *			X
 *			Y
 *		Direction
 *		FixationTarget
 *	ImageData
 *		Extension
 *		ExamURL
 *
 *****************************************************************************/

  public class ImageXML
  {
	private	static final boolean debugging = false;

	//-------------------------------------------------------------------------
		private	String	id = "";
		private	String	imageNumber;
		private	String	laterality;

		/**
		 * Filled from AcquisitionTime/Time. All four are parsed in one try block, so a failure
		 * partway keeps the values already parsed and leaves the later ones at zero.
		 */
		private	int	acquisitionHour;
		private	int	acquisitionMinute;
		private	double	acquisitionSecond;
		private	int	acquisitionUTCBias;

		private	int	injectionHour;
		private	int	injectionMinute;
		private	double	injectionSecond;
		private	int	injectionUTCBias;

		private	String	type;
		private	String	lightSource;
		private	String	pairType;

	//-------------------------------------------------------------------------
		private	int	width;
		private	int	height;
		private	double	scaleX;
		private	double	scaleY;
		private	int	angle;
		/**
		 * sensorGain is not reset in the constructor like its neighbours, but Java's field default
		 * still leaves it 0 when SensorGain is absent or unparsable.
		 */
		private	int	sensorGain;
		private	boolean	autoSensorGain;
		private	String	resolution;
		private	int	numAve;
		private	int	imageQuality;
		private	boolean	positionWithinTolerance;
		private	boolean	edi;
		private	double	focus;
		private	double	depth;
		private	double	startX;
		private	double	startY;
		private	double	endX;
		private	double	endY;
		private	double	centerX;
		private	double	centerY;
		private	String	direction;
		private	int	fixationTarget;

		private	String	extension;
		private	String	examURL;

		/**
		 * Null when Segmentation is missing or its NumSegmentations does not parse. Otherwise its
		 * length is the number of SegLine elements actually found, not the declared count.
		 */
		private SegLineXML[]	segLine;

	//-------------------------------------------------------------------------
		public	String	getID()			{ return id; }
		public	String	getImageNumber()	{ return imageNumber; }
		public	String	getLaterality()		{ return laterality; }

		public	int	getAcquisitionHour()	{ return acquisitionHour; }
		public	int	getAcquisitionMinute()	{ return acquisitionMinute; }
		public	double	getAcquisitionSecond()	{ return acquisitionSecond; }
		public	int	getAcquisitionUTCBias()	{ return acquisitionUTCBias; }

		public	int	getInjectionHour()	{ return injectionHour; }
		public	int	getInjectionMinute()	{ return injectionMinute; }
		public	double	getInjectionSecond()	{ return injectionSecond; }
		public	int	getInjectionUTCBias()	{ return injectionUTCBias; }

		public	String	getType()		{ return type; }
		public	String	getLightSource()	{ return lightSource; }
		public	String	getPairType()		{ return pairType; }

		public	int	getWidth()		{ return width; }
		public	int	getHeight()		{ return height; }
		public	double	getScaleX()		{ return scaleX; }
		public	double	getScaleY()		{ return scaleY; }
		public	int	getAngle()		{ return angle; }
		public	int	getSensorGain()		{ return sensorGain; }
		public	boolean	getAutoSensorGain()	{ return autoSensorGain; }
		public	String	getResolution()		{ return resolution; }
		public	int	getNumAve()		{ return numAve; }
		public	int	getImageQuality()	{ return imageQuality; }
		public	boolean	getPositionWithinTolerance()	{ return positionWithinTolerance; }
		public	boolean	getEDI()		{ return edi; }
		public	double	getFocus()		{ return focus; }
		public	double	getDepth()		{ return depth; }
		public	double	getStartX()		{ return startX; }
		public	double	getStartY()		{ return startY; }
		public	double	getEndX()		{ return endX; }
		public	double	getEndY()		{ return endY; }
		public	double	getCenterX()		{ return centerX; }
		public	double	getCenterY()		{ return centerY; }
		public	String	getDirection()		{ return direction; }
		public	int	getFixationTarget()	{ return fixationTarget; }

		public	String	getExtension()		{ return extension; }
		public	String	getExamURL()		{ return examURL; }

		/**
		 * Returns the field itself, so a caller that changes an entry changes this object's array
		 * too.
		 */
		public SegLineXML[]	getSegLine()	{ return segLine; }

	//-------------------------------------------------------------------------
	  public ImageXML( Node nItem )
	  {
		// id keeps its "" initializer if this fails. A node that is not an Element throws
		// ClassCastException here, which is swallowed. The descendant search means an ID nested
		// deeper, for instance inside a SegLine, is taken when no shallower one comes first.
		try
		 { id = ((Element)nItem).getElementsByTagName("ID")
				  .item(0).getTextContent(); }
		catch ( Exception e )
		 { }

	  //---------------------------------------------------------------------
		imageNumber = "";

		// The default is set before the try so a failed lookup leaves "" rather than null. item(0)
		// returns null when no ImageNumber exists, and the next call then throws.
		try
		 { imageNumber = ((Element)nItem).getElementsByTagName("ImageNumber")
				  .item(0).getTextContent(); }
		catch ( Exception e )
		 { }

	  //---------------------------------------------------------------------
	        laterality = "";

		// Same pattern as ImageNumber: "" when absent, otherwise the raw text with no trimming.
		try
		 { laterality = ((Element)nItem).getElementsByTagName("Laterality")
				  .item(0).getTextContent(); }
		catch ( Exception e )
		 { }

	  //---------------------------------------------------------------------
		acquisitionHour	= 0;
		acquisitionMinute = 0;
		acquisitionSecond = 0.0;
		acquisitionUTCBias = 0;

		// If AcquisitionTime or its Time child is missing, item(0) yields null and the next method
		// call throws NullPointerException. That exception is caught, leaving all four zero. For
		// example, Hour "9" with Minute "x" keeps hour 9 and leaves minute, second and bias at 0.
		try
		 { Element atElement = (Element)((Element)nItem).getElementsByTagName(
					"AcquisitionTime" ).item(0);

		  //---------------------------------------------------------------
		 	Element timeElement = (Element)atElement.getElementsByTagName(
						"Time" ).item(0);

		 	// Integer.parseInt does not trim, so text such as " 9" or "9\n" from pretty-printed
		 	// XML throws NumberFormatException and ends this whole block.
		 	acquisitionHour = Integer.parseInt(
						timeElement
					 .getElementsByTagName(
							"Hour" )
					 .item(0).getTextContent() );

		  //---------------------------------------------------------------
		 	acquisitionMinute = Integer.parseInt(
						timeElement
					 .getElementsByTagName(
							"Minute" )
					 .item(0).getTextContent() );

		  //---------------------------------------------------------------
		 	acquisitionSecond = Double.parseDouble(
						timeElement
					 .getElementsByTagName(
							"Second" )
					 .item(0).getTextContent() );

		  //---------------------------------------------------------------
		 	acquisitionUTCBias = Integer.parseInt(
						timeElement
					 .getElementsByTagName(
							"UTCBias" )
					 .item(0).getTextContent() ); }
		catch ( Exception e )
		 { }

	  //---------------------------------------------------------------------
		injectionHour	= 0;
		injectionMinute = 0;
		injectionSecond = 0.0;
		injectionUTCBias = 0;

		// Parsed independently of the acquisition block, so a broken AcquisitionTime does not
		// affect these values, and the reverse also holds.
		try
		 { Element injElement = (Element)((Element)nItem).getElementsByTagName(
					"Injection" ).item(0);

		  //---------------------------------------------------------------
		 	Element timeElement = (Element)injElement.getElementsByTagName(
						"Time" ).item(0);

		 	injectionHour = Integer.parseInt(
							timeElement
					 .getElementsByTagName(
							"Hour" )
					 .item(0).getTextContent() );

		  //---------------------------------------------------------------
		 	injectionMinute = Integer.parseInt(
						timeElement
					 .getElementsByTagName(
							"Minute" )
					 .item(0).getTextContent() );

		  //---------------------------------------------------------------
		 	injectionSecond = Double.parseDouble(
						timeElement
					 .getElementsByTagName(
							"Second" )
					 .item(0).getTextContent() );

		  //---------------------------------------------------------------
		 	injectionUTCBias = Integer.parseInt(
						timeElement
					 .getElementsByTagName(
							"UTCBias" )
					 .item(0).getTextContent() ); }
		catch ( Exception e )
		 { }

	  //---------------------------------------------------------------------
		Node		imageType = null;

		type		= "";
		lightSource	= "";
		pairType	= "";

		// The lookup is separated from the reads so the null check below can skip all three reads
		// when ImageType is absent.
		try
		 { imageType = ((Element)nItem)
		 	.getElementsByTagName("ImageType").item(0); }
		catch ( Exception e )
		 { }

		if ( null != imageType )
		 {
		 	// Type, LightSource and PairType each have their own try, so a missing LightSource
		 	// still lets PairType be read.
		 	try
			 { type = ((Element)imageType)
			 		.getElementsByTagName("Type")
			 		.item(0).getTextContent(); }
			 catch ( Exception e )
			  { }

		 	try
			 { lightSource = ((Element)imageType)
			 		.getElementsByTagName("LightSource")
			 		.item(0).getTextContent(); }
			 catch ( Exception e )
			  { }

		 	try
			 { pairType = ((Element)imageType)
			 		.getElementsByTagName("PairType")
			 		.item(0).getTextContent(); }
			 catch ( Exception e )
			  { }
		 }

	  //---------------------------------------------------------------------
	  //---------------------------------------------------------------------
	  //---------------------------------------------------------------------

		Node		context = null;

		width		= 0;
		height		= 0;
		scaleX		= 0.0;
		scaleY		= 0.0;
		angle		= 0;
		autoSensorGain	= false;
		resolution	= "";
		numAve		= 0;
		imageQuality	= 0;
		positionWithinTolerance	= false;
		edi		= false;
		focus		= 0.0;
		depth		= 0.0;
		startX		= 0.0;
		startY		= 0.0;
		endX		= 0.0;
		endY		= 0.0;
		centerX		= 0.0;
		centerY		= 0.0;
		direction	= "";
		fixationTarget	= 0;

		// Only the first OphthalmicAcquisitionContext found is used. Any later ones are ignored.
		try
		 { context = ((Element)nItem).getElementsByTagName(
						"OphthalmicAcquisitionContext")
						.item(0); }
		catch ( Exception e )
		 { }

		if ( null != context )
		 {
			// Every context value below has its own try, so one bad value falls back to its
			// default without disturbing the others.
			try
			 { width = Integer.parseInt(
				 ((Element)context).getElementsByTagName("Width")
						.item(0).getTextContent() ); }
			catch ( Exception e )
			 { }

			try
			 { height = Integer.parseInt(
				 ((Element)context).getElementsByTagName("Height")
						.item(0).getTextContent() ); }
			catch ( Exception e )
			 { }

			try
			 { scaleX = Double.parseDouble(
				((Element)context).getElementsByTagName("ScaleX")
						.item(0).getTextContent() ); }
			catch ( Exception e )
			 { }

			try
			 { scaleY = Double.parseDouble(
				((Element)context).getElementsByTagName("ScaleY")
						.item(0).getTextContent() ); }
			catch ( Exception e )
			 { }

			try
			 { angle =  Integer.parseInt(
				((Element)context).getElementsByTagName("Angle")
						.item(0).getTextContent() ); }
			catch ( Exception e )
			 { }

			try
			 { sensorGain =  Integer.parseInt(
				((Element)context).getElementsByTagName("SensorGain")
						.item(0).getTextContent() ); }
			catch ( Exception e )
			 { }

			// Lowercasing first makes "TRUE" or "True" count as true. Surrounding whitespace, such
			// as " true", gives false, because equals compares exactly.
			try
			 { autoSensorGain = ((Element)context).getElementsByTagName("AutoSensorGain")
					  .item(0).getTextContent().toLowerCase().equals("true");}
			catch ( Exception e )
			 { }

			try
			 { resolution = ((Element)context).getElementsByTagName("Resolution")
					  .item(0).getTextContent(); }
			catch ( Exception e )
			 { }

			try
			 { numAve =  Integer.parseInt(
				((Element)context).getElementsByTagName("NumAve")
						.item(0).getTextContent() ); }
			catch ( Exception e )
			 { }

			try
			 { imageQuality =  Integer.parseInt(
				((Element)context).getElementsByTagName("ImageQuality")
					  .item(0).getTextContent() ); }
			catch ( Exception e )
			 { }

			// Boolean.parseBoolean ignores case and returns false for null or any other text, so
			// it behaves like the manual comparison used for AutoSensorGain.
			try
			 { positionWithinTolerance = Boolean.parseBoolean(
					((Element)context)
					.getElementsByTagName("PositionWithinTolerance")
					.item(0).getTextContent() ); }
			catch ( Exception e )
			 { }

			try
			 { edi = Boolean.parseBoolean(
				((Element)context).getElementsByTagName("EDI")
					  .item(0).getTextContent() ); }
			catch ( Exception e )
			 { }

			try
			 { focus =  Double.parseDouble(
				((Element)context).getElementsByTagName("Focus")
					  .item(0).getTextContent() ); }
			catch ( Exception e )
			 { }

			try
			 { depth =  Double.parseDouble(
				((Element)context).getElementsByTagName("Depth")
					  .item(0).getTextContent() ); }
			catch ( Exception e )
			 { }

			// X and Y share one try. If X is missing or unparsable, Y is never read and both stay
			// 0.0, even when Y is valid.
			try
			 { Element startElement = (Element)((Element)context)
					 .getElementsByTagName("Start").item(0);

			   startX =  Double.parseDouble(
						startElement.getElementsByTagName("X")
							    .item(0).getTextContent() );

			   startY =  Double.parseDouble(
						startElement.getElementsByTagName("Y")
							    .item(0).getTextContent() ); }
			catch ( Exception e )
			 { }

			// Same paired rule as Start: a bad End X leaves End Y at 0.0 too.
			try
			 { Element endElement = (Element)((Element)context)
					 .getElementsByTagName("End").item(0);

			   endX =  Double.parseDouble(
						endElement.getElementsByTagName("X")
							    .item(0).getTextContent() );

			   endY =  Double.parseDouble(
						endElement.getElementsByTagName("Y")
							    .item(0).getTextContent() ); }
			catch ( Exception e )
			 { }

			// Same paired rule as Start and End: a bad Center X leaves Center Y at 0.0 too.
			try
			 { Element centerElement = (Element)((Element)context)
					.getElementsByTagName("Center").item(0);

			   centerX =  Double.parseDouble(
						centerElement.getElementsByTagName("X")
							     .item(0).getTextContent() );

			   centerY =  Double.parseDouble(
						centerElement.getElementsByTagName("Y")
							     .item(0).getTextContent() ); }
			catch ( Exception e )
			 { }

			// Direction is kept as raw text, defaulting to "".
			try
			 { direction = ((Element)context).getElementsByTagName("Direction")
					  .item(0).getTextContent(); }
			catch ( Exception e )
			 { }

			// Integer.parseInt does not trim, so FixationTarget text with surrounding whitespace
			// leaves fixationTarget at 0.
			try
			 { fixationTarget = Integer.parseInt(
				((Element)context).getElementsByTagName("FixationTarget")
					  .item(0).getTextContent() ); }
			catch ( Exception e )
			 { }
		  }

	  //---------------------------------------------------------------------
	  //---------------------------------------------------------------------
	  //---------------------------------------------------------------------

		extension	= "";
		examURL		= "";

		// Extension and ExamURL share one try. A missing Extension leaves examURL as "" even when
		// ExamURL is present. A missing ImageData leaves both as "".
		try
		 { Element examElement = (Element)((Element)nItem).getElementsByTagName("ImageData").item(0);

		   extension = examElement
					.getElementsByTagName("Extension")
				.item(0).getTextContent();

		   examURL = examElement
					.getElementsByTagName("ExamURL")
					.item(0).getTextContent(); }
		catch ( Exception e )
		 { }

	  //---------------------------------------------------------------------
	  //---------------------------------------------------------------------
	  //---------------------------------------------------------------------

		segLine = null;

		// If Segmentation is absent, the cast of the null item succeeds, but the following
		// getElementsByTagName call throws, and segLine stays null.
		try
		 { Node segmentSet = ((Element)nItem)
		 	.getElementsByTagName("Segmentation").item(0);

		   // The declared count must parse. If it does not, the block ends before any SegLine is
		   // read and segLine stays null, even when SegLine elements exist.
		   int nSegmentations = Integer.parseInt(
		   		((Element)segmentSet)
				.getElementsByTagName("NumSegmentations")
				.item(0).getTextContent() );

		   NodeList nlSegment = ((Element)segmentSet)
		   			.getElementsByTagName("SegLine");

		   int nSegLines = nlSegment.getLength();

		   // A mismatch only prints a warning. For example, NumSegmentations 3 with two SegLine
		   // elements prints "nSegmentations(3) ... nSegLines(2)" and goes on with an array of 2.
		   if ( nSegmentations != nSegLines )
		    { System.err.printf(
				"ImageXML: ***WARNING*** : nSegmentations(%d) is NOT EQUAL to nSegLines(%d)\n",
				nSegmentations,
				nSegLines ); }


		   // The array is assigned before the loop. If a SegLineXML constructor throws, segLine
		   // remains an array whose entries from that point on are null.
		   segLine = new SegLineXML[ nSegLines ];

		   for ( int lineCount = 0; lineCount < nSegLines; lineCount++ )
		    { Node segLineItem = nlSegment.item( lineCount );

		      // Each SegLine node is passed as found, in document order, so index 0 is the first
		      // SegLine under Segmentation at any depth.
		      segLine[ lineCount ] = new SegLineXML( segLineItem ); } }
		catch ( Exception e )
		 { }

	  //---------------------------------------------------------------------
	  }

	//-------------------------------------------------------------------------
	 public	boolean	equals( Object compare )
	  {
		// Equality is identity only: two ImageXML objects built from the same node are not equal.
		// This stays consistent with hashCode, since identical objects share one id.
		if ( this == compare )
		 { return true; }

	        return false; }

	//-------------------------------------------------------------------------
	 public	int	hashCode()
	 {
		// id is "" when no ID was read, so all such entries share one hash bucket.
		return id.hashCode(); }

	//-------------------------------------------------------------------------
	 public	String	toString()
	  {
		// The text starts with a newline, and each line is indented by four spaces.
		String tab			= "    ";
		String s			= "\n";

						s += String.format( "%sID = %s\n", tab, id );
						s += String.format( "%sImage Number = %s\n", tab, imageNumber );
						s += String.format( "%sLaterality = %s\n", tab, laterality );
						// %2d pads hours and minutes with spaces, not zeros. For example, 9, 5,
						// 3.5 and bias -60 print as " 9: 5:3.50 + -60". The "+" is printed
						// whatever the sign of the bias.
						s += String.format( "%sAcquisition Time = %2d:%2d:%4.2f + %d\n",
									tab,
									acquisitionHour, acquisitionMinute, acquisitionSecond,
									acquisitionUTCBias );
						s += String.format( "%sInjection Time = %2d:%2d:%4.2f + %d\n",
									tab,
									injectionHour, injectionMinute, injectionSecond,
									injectionUTCBias );
						s += String.format( "%sType = %s\n", tab, type );
						s += String.format( "%sLight Source = %s\n", tab, lightSource );
						s += String.format( "%sPair Type = %s\n", tab, pairType );

						s += String.format( "%sWidth = %d\n", tab, width );
						s += String.format( "%sHeight = %d\n", tab, height );
						s += String.format( "%sScale X = %f\n", tab, scaleX );
						s += String.format( "%sScale Y = %f\n", tab, scaleY );
						s += String.format( "%sAngle = %d\n", tab, angle );
						s += String.format( "%sSensor Gain = %d\n", tab, sensorGain );
						s += String.format( "%sAuto Sensor Gain = %b\n", tab, autoSensorGain );
						s += String.format( "%sResolution = %s\n", tab, resolution );
						s += String.format( "%sNumber Averaged = %d\n", tab, numAve );
						s += String.format( "%sImage Quality = %d\n", tab, imageQuality );

						s += String.format( "%sFocus = %f\n", tab, focus );
						s += String.format( "%sDepth = %f\n", tab, depth );
						s += String.format( "%sStart X = %f\n", tab, startX );
						s += String.format( "%sStart Y = %f\n", tab, startY );
						s += String.format( "%sEnd X = %f\n", tab, endX );
						s += String.format( "%sEnd Y = %f\n", tab, endY );
						s += String.format( "%sCenter X = %f\n", tab, centerX );
						s += String.format( "%sCenter Y = %f\n", tab, centerY );
						s += String.format( "%sDirection = %s\n", tab, direction );
						s += String.format( "%sFixation Target = %d\n", tab, fixationTarget );

						s += String.format( "%sExtension = %s\n", tab, extension );
						s += String.format( "%sExam URL = %s\n", tab, examURL );

		// Segmentation lines are skipped when segLine is null. No newline is added here after each
		// line, so line breaks depend on SegLineXML's own text.
		if ( null != segLine )
		 { for ( int lineCount = 0; lineCount < segLine.length; lineCount++ )
		    { s += String.format( "%sSegmentation Line[%d] = %s", tab,lineCount,segLine[lineCount] ); } }

		return s; }

	//-------------------------------------------------------------------------
	public static void main( String args[] )
	 { System.err.printf( "no main program for ImageXML - use TELREBEX_2.java\n" );}

  } // class ImageXML
