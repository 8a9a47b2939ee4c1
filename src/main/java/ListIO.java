import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** This ugly little utility saves a list of strings as ONE string and parses such a combined string
 *	back into a list of strings
 */

public class ListIO {
    /**	create string representation of a list of strings */
    public static String toString(
	    List<String> list		// list of strings to output
	    ){
	// Elements are written verbatim, so parseList only recovers an element containing brackets
	// when those brackets balance.
	return(list.toString());
    }

    /**	parse a string list of strings back to a List<String> */
    public static List<String> parseList(
	    String listStr		// string to be parsed
	    ) {
	if (!listStr.startsWith("[")) throw new RuntimeException("ListIO: parseList: string does not start with '['");
	if (!listStr.endsWith("]")) throw new RuntimeException("ListIO: parseList: string does not end with ']'");
	int numLeftBrackets = 0;
	int fieldStartIndex = -1;
	int i;
	List<String> mainList = new ArrayList<String>();
	for (i=0; i<listStr.length(); i++) {
	    char ch = listStr.charAt(i);
	    if ('[' == ch) {
		numLeftBrackets++;
		// Fields start just after the outermost '['.
		if (1 == numLeftBrackets) fieldStartIndex = i + 1;		// won't be zero
	    } else if (']' == ch) {
		numLeftBrackets--;
		if (0 == numLeftBrackets) {
		    // An empty final field is kept only when earlier fields exist. "[]" gives an empty
		    // list, but "[a,]" gives "a" and "".
		    if (fieldStartIndex < i || !mainList.isEmpty()) mainList.add(listStr.substring(fieldStartIndex, i));	// "[]" is the empty list
		    // Text after the closing bracket is rejected, so "[a][b]" throws here.
		    if (i+1 < listStr.length()) throw new RuntimeException("ListiO: parseList: extraneous characters after list termination");
		}
	    } else if (',' == ch) {
		// Only top-level commas split. "[a,[b,c]]" gives "a" and "[b,c]".
		if (1 == numLeftBrackets) {							// if top-level ...
		    mainList.add(listStr.substring(fieldStartIndex, i));
		    // This skips the single space that List.toString puts after each comma, so its output
		    // parses back to the same elements. An element's own leading space is lost with it.
		    if (' ' == listStr.charAt(i+1)) 
			i++;							// skip over space after comma
		    fieldStartIndex = i + 1;
		}
		// if higher level, just ignore ...
	    } else if (0 == numLeftBrackets) {
		throw new RuntimeException("ListIO: parseList: extraneous characters after list termination");
	    }
	}
	// Unbalanced brackets end here with a nonzero level and throw.
	if (0 == numLeftBrackets) return(mainList);			// we wound up at level zero
	throw new RuntimeException("ListIO: parseList: reached end of string");
    }

    /** runs parseList on a few nested and malformed test strings */
    public static void additionalTests(
	    ) {
	final String testCases[] = {
	    "[a][b]",		// will fail
	    "[a,[b]]",		// length should be 2
	    "[a, [b]]",		// length should be 2
	    "[[a],b]",		// length should be 2
	    "[[a], b]",		// length should be 2
	} ;
	for (String testCaseString : testCases) {
	    System.out.println();
	    try {
		System.out.printf("testCaseString = %s\n", testCaseString);
		List<String> listTestCase = parseList(testCaseString);
		System.out.printf("testCaseParsed = %s (length %d)\n", listTestCase, listTestCase.size());
		String testCaseReprinted = toString(listTestCase);
		System.out.printf("testCaseReprinted = %s\n", testCaseReprinted);
	    } catch(RuntimeException e) {
		System.out.println(e);
	    }
	}
    }

    public static void main(
	    String argv[]
	    ) {
	// simple test
	String oneLevel = null;
	try {
	    oneLevel = toString(Arrays.asList("a", "b", "c"));
	    System.out.printf("oneLevel = %s\n", oneLevel);
	    List<String> listOneLevel = parseList(oneLevel);
	    System.out.printf("oneLevelParsed = %s\n", listOneLevel);
	} catch (RuntimeException e) {
	    System.out.println(e);
	}
	// embed in higher level
	try {
	    List<String> list = new ArrayList<String>();
	    list.add(oneLevel);
	    list.add(oneLevel);
	    String twoLevels = toString(list);
	    System.out.printf("twoLevel = %s\n", twoLevels);
	    List<String> listTwoLevels = parseList(twoLevels);
	    System.out.printf("twoLevelParsed = %s\n", listTwoLevels);
	} catch (RuntimeException e) {
	    System.out.println(e);
	}
	
	// additional tests
	additionalTests();
    }
}
