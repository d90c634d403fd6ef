/*
 * Parses a session XML stream into a DOM, then runs three components in a fixed order: zones,
 * adapter configs, then adapter parameters. Each component compiles its XPath and adds what it
 * finds to one shared ResponseBuilder, whose result is returned. Any exception makes the whole
 * parse return null, whether it comes from the XML itself, an XPath compile or the builder.
 */
package com.peltabex.mediation.api.parser;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.peltabex.mediation.api.Response;
import com.peltabex.mediation.api.ResponseBuilder;
import com.peltabex.mediation.api.parser.components.AdAdapterConfigParser;
import com.peltabex.mediation.api.parser.components.AdAdapterParametersParser;
import com.peltabex.mediation.api.parser.components.AdZoneParser;
import com.peltabex.mediation.log.FuseLog;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import java.io.InputStream;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

/**
 * Parses the server's session XML: each component reads its part of the document into one
 * ResponseBuilder.
 */
public class ResponseParser {
    private static final String TAG = "ResponseParser";

    /**
     * Reads one part of the document, such as the zones, into the builder.
     */
    public abstract static class Component {
        /**
         * Shared by every component created in a single parse call.
         */
        @NonNull
        protected final XPath mXPath;

        public Component(@NonNull final XPath xPath) {
            mXPath = xPath;
        }

        /**
         * Must run before parse, because parse evaluates the expressions this method stores.
         */
        protected abstract void compileExpressions() throws XPathExpressionException;

        public abstract void parse(@NonNull final Document document, @NonNull final ResponseBuilder responseBuilder);

        /**
         * The node's attributes by name.
         */
        @NonNull
        protected HashMap<String, String> getAttributes(@NonNull final Node node) {
            // A node without attributes, or a non-element node, which has no attribute map, gives
            // an empty map.
            HashMap<String, String> attributes = new HashMap<>();
            NamedNodeMap map = node.getAttributes();
            if (map != null) {
                for (int i = 0; i < map.getLength(); i++) {
                    Node attribute = map.item(i);
                    attributes.put(attribute.getNodeName(), attribute.getNodeValue());
                }
            }
            return attributes;
        }
    }

    /**
     * @return the response, or null when the document cannot be read
     */
    @Nullable
    public Response parse(@NonNull final InputStream xml) {
        try {
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml);
            XPath xPath = XPathFactory.newInstance().newXPath();
            // Fresh components are built for each call, so compiled expressions are never carried
            // from one parse to the next.
            Component[] components = {new AdZoneParser(xPath), new AdAdapterConfigParser(xPath), new AdAdapterParametersParser(xPath)};
            ResponseBuilder builder = new ResponseBuilder();
            for (Component component : components) {
                // Compiling right before parsing keeps the required order; a bad expression throws
                // out to the catch below and aborts the remaining components.
                component.compileExpressions();
                component.parse(document, builder);
            }
            return builder.createResponse();
        } catch (Exception e) {
            // Malformed XML, I/O errors, bad expressions and runtime failures all end here and
            // become null, which API reports as XML_PARSE_ERROR.
            FuseLog.public_e(TAG, "Could not parse response: " + e);
            return null;
        }
    }
}
