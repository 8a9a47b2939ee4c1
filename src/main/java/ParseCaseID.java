import java.io.File;
import java.util.regex.Matcher;

public class ParseCaseID {

    private String pathParts[];
    private int caseIDXstart;
    private int caseIDXend;

    /**
     * getCaseID returns caseID with specified separator
     *
     */
    public String getCaseID ( final String separator ) {
        // Joins components caseIDXstart through caseIDXend inclusive; e.g. "/data/123/OD_OCT" with
        // "_" gives "123_OD".
        String cID = pathParts[caseIDXstart];

        for ( int i= caseIDXstart + 1; i <= caseIDXend; i++ ) {
            cID += separator + pathParts[i];
        }

        return cID;
    }


    public ParseCaseID( final String path ) {
        // parse "path" for the potential caseID part
        this.pathParts = path.split(Matcher.quoteReplacement(File.separator));

        int i;

        // caseIDXend is the last path component
        this.caseIDXend = this.pathParts.length - 1;

        // starting from the end of  pathParts[] begin
        // removing "_OCT" preceeded by OD or OS
        for ( i = this.caseIDXend; i>=0 ; i-- )
        {
            if
                ( pathParts[i].startsWith("OD_OCT")
                ||pathParts[i].startsWith("OS_OCT")
                )
                    {
                    // remove OCT from path components
                    pathParts[i] = pathParts[i].replaceAll("_OCT","");

                    // the caseID starts at the preceding component if that one is all-numeric
                    boolean keepGoing = true;
                    // Once a parse fails keepGoing stays false, so only pathParts[i-1] can set the
                    // start.
                    for ( int j = i-1; j >= 0; j-- ) {
                        // 23 parses to (23); zW1 parses nothing at all

                        // parseInt throws NumberFormatException
                        // when an exception is thrown nothing is returned
                        try {
                            // A sign is accepted ("-12"); values beyond int range count as
                            // non-numeric.
                            Integer.parseInt(pathParts[j]);
                        }
                        catch ( NumberFormatException nfe ) {
                            keepGoing = false;
                        }

                        if ( keepGoing ) {
                            caseIDXstart = j;
                            break;
                        }
                    }

                    if ( ! keepGoing ) {
                        // didn't find all-numeric pathPart
                        // for OS, OD --> caseIDStart = 0

                        caseIDXstart = 0;
                    }

                    break;
                }
            // If no component matches, the caseID is the last component alone.
            caseIDXstart = caseIDXend;
        }
    } // ParseCaseID()
};
