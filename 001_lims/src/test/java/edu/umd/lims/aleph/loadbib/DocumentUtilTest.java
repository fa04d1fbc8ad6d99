/*
 * Checks that DocumentUtil paths start at the node given, read text and attribute values, and give
 * null when nothing matches.
 */
package edu.umd.lims.aleph.loadbib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

class DocumentUtilTest {

  @Test
  void pathsStartAtTheNodeGivenAndReadTextAndAttributes() throws Exception {
    String xml = "<loadbib><loadfrom><server server='s1' match='m'>text</server></loadfrom>"
        + "<p>a</p><p>b</p></loadbib>";
    Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .parse(new ByteArrayInputStream(xml.getBytes()));
    // The leading '/' is optional, so both path forms reach the same nodes.
    assertEquals("s1", DocumentUtil.getNodeValue(doc, "loadbib/loadfrom/server/#attr/server"));
    assertEquals("text", DocumentUtil.getNodeValue(doc, "/loadbib/loadfrom/server/#text"));
    // Both p children match, in document order.
    assertEquals(2, DocumentUtil.getNodes(doc, "loadbib/p").size());

    Node server = DocumentUtil.getNode(doc, "loadbib/loadfrom/server");
    assertEquals("m", DocumentUtil.getNodeValue(server, "server/#attr/match"));
    // A path from the server node must begin with "server"; starting with loadfrom matches
    // nothing.
    assertNull(DocumentUtil.getNodeValue(server, "loadfrom/server/#text"));
    // A missing attribute or element gives null rather than an exception.
    assertNull(DocumentUtil.getNodeValue(server, "server/#attr/user"));
    assertNull(DocumentUtil.getNode(doc, "loadbib/loadto"));
  }
}
