/*
 * Loads an XML document once in the constructor and answers attribute lookups against it by XPath.
 * Parsing is done in the constructor, so a malformed stream fails construction with the checked
 * exceptions it declares.
 */
package com.solvanor.kit;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

class AppConfig{
	private Document document;
	private XPath xPath;
	AppConfig(InputStream isAppConfig) throws SAXException, IOException, ParserConfigurationException {
	    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	    DocumentBuilder db = factory.newDocumentBuilder();
	    // never resolve external entities or DTDs
	    db.setEntityResolver(new EntityResolver() {
	        @Override
	        public InputSource resolveEntity(String publicId, String systemId) {
	            // Any external reference resolves to an empty input instead of being fetched.
	            return new InputSource(new StringReader(""));
	        }
	    });
	    document = db.parse(isAppConfig);
	    XPathFactory xPathfactory = XPathFactory.newInstance();
	    xPath = xPathfactory.newXPath();
	}
	String getAttributeValue(String Element, String Attribute) throws XPathExpressionException {
		return (String) xPath.compile("//"+ Element +"/@"+ Attribute).evaluate(document, XPathConstants.STRING);		
	}	
}
