/*
 * Parses the loader's XML configuration with a validating Xerces DOM parser and answers queries
 * against the resulting document. The object registers itself as the parser's error handler.
 * Warnings and recoverable errors are logged and counted, while a fatal error is logged and
 * rethrown, which ends the parse. parse must run before getFromServer, which reads the document
 * stored by the last parse; main exercises both from the command line.
 */
package edu.umd.lims.aleph.loadbib;

import java.io.IOException;
import java.util.Vector;

import org.apache.log4j.Category;
import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.SAXParseException;

public class LoaderConf implements ErrorHandler {

    static Category cat = 
            Category.getInstance(LoaderConf.class.getName());

    Document doc;

    /**
     * Count of recoverable validation errors from the latest parse; parse resets it to zero.
     */
    public long lErrors;

    public long lWarnings;

    public LoaderConf() {
    }


    /**
     * Returns the parsed document and also keeps it in doc. A document with validation errors is
     * still returned, because error() does not throw, so callers must check lErrors themselves.
     */
    public Document parse(String strConfigFile) throws SAXException, IOException {
        lErrors = 0;
        lWarnings = 0;

        DOMParser parser = new DOMParser();

        // With validation on, the parser reports violations of the document's declared grammar
        // through error(), which counts them.
        parser.setFeature("http://xml.org/sax/features/validation", true);
        parser.setErrorHandler(this);

        cat.info("Parsing configuration file: " + strConfigFile);
        parser.parse(strConfigFile);
        cat.info("Finished parsing");

        doc = parser.getDocument();

        return doc;
    }


    /**
     * Returns null until a parse has stored a document. Otherwise it returns a two-element vector:
     * the server text, then the library text, both read under loadbib/loadfrom. A missing node
     * yields whatever DocumentUtil returns for it.
     */
    public Vector getFromServer() {
        if (doc == null) {
            return null;
        }
        Vector vctRet = new Vector();

        vctRet.add(DocumentUtil.getNodeValue(doc, "loadbib/loadfrom/server/#text"));
        vctRet.add(DocumentUtil.getNodeValue(doc, "loadbib/loadfrom/library/#text"));

        return vctRet;
    }


    public void warning(SAXParseException e) {
        lWarnings++;
        cat.warn(getLocationString(e) + ": " + e.getMessage());
    }

    public void error(SAXParseException e) {
        lErrors++;
        cat.error(getLocationString(e) + ": " + e.getMessage());
    }

    /**
     * Rethrowing stops the parse and propagates the exception out of parse; fatal errors are not
     * counted in lErrors.
     */
    public void fatalError(SAXParseException e) throws SAXException {
        cat.error(getLocationString(e) + ": " + e.getMessage());
        throw e;
    }

    /**
     * Builds a prefix such as "loadbib.xml [12:5]" from the last path segment of the system id,
     * followed by line and column. The file name is omitted when no system id is known.
     */
    private static String getLocationString(SAXParseException e) {
        StringBuffer str = new StringBuffer();
        String strSystemId = e.getSystemId();
        if (strSystemId != null) {
            int index = strSystemId.lastIndexOf('/');
            if (index != -1) {
                strSystemId = strSystemId.substring(index + 1);
            }
            str.append(strSystemId + " ");
        }
        str.append('[');
        str.append(e.getLineNumber());
        str.append(':');
        str.append(e.getColumnNumber());
        str.append(']');

        return str.toString();
    }

    
    /**
     * Prints the path and whatever DocumentUtil.getNodes returns for it.
     */
    public static void testGetNodes(Document doc, String nodePath) {

        System.out.println("Path: " + nodePath);
        System.out.println(DocumentUtil.getNodes(doc, nodePath));

    }
    
    
    //
    // This is for testing
    //
    public static void main(String argv[]) {
        // Expects the config file path as the first argument. It parses the file, prints both
        // counters, then prints several path lookups and the getFromServer result.
        try {
            LoaderConf objLoaderConf = new LoaderConf();
            Document doc = objLoaderConf.parse(argv[0]);

            System.out.println("Errors: " + objLoaderConf.lErrors);
            System.out.println("Warnings: " + objLoaderConf.lWarnings);

            testGetNodes(doc, "/loadbib/loadfrom/server/#text");
            testGetNodes(doc, "/loadbib/loadto/library/#text");
            testGetNodes(doc, "/loadbib/loadfrom/#text");
            testGetNodes(doc, "/loadbib/loadfrom");

            System.out.println("value=" + DocumentUtil.getNodeValue(doc, "/loadbib/loadfrom/server/#text"));
            
            System.out.println("fromserver=" + objLoaderConf.getFromServer());
        } catch (SAXParseException e) {
        } catch (SAXNotRecognizedException e) {
        } catch (SAXNotSupportedException e) {
        } catch (SAXException ex) {
            if (ex.getException() != null) {
                ex.getException().printStackTrace(System.err);
            }
            else {
                ex.printStackTrace(System.err);
            }
        } catch (Exception ex) {
            ex.printStackTrace(System.err);
        }
    }
}
