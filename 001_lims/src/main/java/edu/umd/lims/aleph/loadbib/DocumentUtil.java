package edu.umd.lims.aleph.loadbib;

import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Finds nodes of a DOM tree by a path such as "loadbib/loadfrom/server/#attr/match". The
 * first step names the node given (for a Document, its root element); each further step names
 * a child, "#text" a text child and "#attr/NAME" an attribute. A leading '/' is ignored.
 */
public class DocumentUtil {

	/** All nodes the path leads to, in document order; empty when there are none. */
	public static Vector getNodes(Node node, String strPath) {
		Vector v = new Vector();
		if (node instanceof Document) {
			node = ((Document)node).getDocumentElement();
		}
		if (strPath.startsWith("/")) {
			strPath = strPath.substring(1);
		}
		String[] astrSteps = strPath.split("/");
		if (node != null && astrSteps[0].equals(node.getNodeName())) {
			collect(node, astrSteps, 1, v);
		}
		return v;
	}

	private static void collect(Node node, String[] astrSteps, int i, Vector v) {
		if (i == astrSteps.length) {
			v.add(node);
		} else if (astrSteps[i].equals("#attr")) {
			if (i + 2 == astrSteps.length && node.getAttributes() != null) {
				Node attr = node.getAttributes().getNamedItem(astrSteps[i + 1]);
				if (attr != null) {
					v.add(attr);
				}
			}
		} else {
			for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
				if (child.getNodeName().equals(astrSteps[i])) {
					collect(child, astrSteps, i + 1, v);
				}
			}
		}
	}

	/** The first node the path leads to, or null. */
	public static Node getNode(Node node, String strPath) {
		Vector v = getNodes(node, strPath);
		return v.size() == 0 ? null : (Node)v.elementAt(0);
	}

	/** The value (text or attribute value) of the first node the path leads to, or null. */
	public static String getNodeValue(Node node, String strPath) {
		Node n = getNode(node, strPath);
		return n == null ? null : n.getNodeValue();
	}
}
