/*
 * Finds every adapter element under /xml/adapters and builds one AdAdapterConfig per element. Each
 * config takes the element's attributes plus a map of its child element names to their trimmed
 * text, and is added to the shared builder. Failures are isolated per adapter. A failed XPath
 * evaluation skips all adapters but does not stop the other components.
 */
package com.peltabex.mediation.api.parser.components;

import android.support.annotation.NonNull;

import com.peltabex.mediation.api.ResponseBuilder;
import com.peltabex.mediation.api.parser.ResponseParser;
import com.peltabex.mediation.data.AdAdapterConfig;
import com.peltabex.mediation.log.FuseLog;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.util.HashMap;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

/**
 * Turns each /xml/adapters/adapter element into an adapter config: its attributes are the
 * config's values and its child elements the network's provider values. A bad adapter is skipped.
 */
public class AdAdapterConfigParser extends ResponseParser.Component {
    private static final String TAG = "ResponseParser.Component." + AdAdapterConfigParser.class.getSimpleName();
    private XPathExpression xPathExpression;

    public AdAdapterConfigParser(@NonNull final XPath XPath) {
        super(XPath);
    }

    @Override
    protected void compileExpressions() throws XPathExpressionException {
        this.xPathExpression = mXPath.compile("/xml/adapters/adapter");
    }

    @Override
    public void parse(@NonNull final Document document, @NonNull final ResponseBuilder responseBuilder) {
        try {
            // A missing or empty adapters section gives an empty list and adds nothing.
            NodeList adapters = (NodeList) xPathExpression.evaluate(document, XPathConstants.NODESET);
            for (int i = 0; i < adapters.getLength(); i++) {
                try {
                    Node adapterNode = adapters.item(i);
                    HashMap<String, String> providerValues = new HashMap<>();
                    NodeList children = adapterNode.getChildNodes();
                    for (int j = 0; j < children.getLength(); j++) {
                        Node child = children.item(j);
                        // Only element children count; the whitespace and text between them are
                        // skipped. A repeated child name keeps its last value, and nested elements
                        // contribute their combined text.
                        if (child.getNodeType() == Node.ELEMENT_NODE) {
                            // Example: <app_key> k1 </app_key> stores app_key mapped to k1.
                            providerValues.put(child.getNodeName(), child.getTextContent().trim());
                        }
                    }
                    responseBuilder.addAdAdapterConfigs(AdAdapterConfig.createFromValues(getAttributes(adapterNode), providerValues));
                } catch (Exception e) {
                    // Catches whatever createFromValues or the DOM calls throw, so one bad adapter
                    // is dropped and the loop goes on; this log appears only with debug logging
                    // on.
                    FuseLog.e(TAG, "Failed to parse <adapter> element", e);
                }
            }
        } catch (XPathExpressionException e) {
            // Only evaluation errors land here; the components after this one still run.
            FuseLog.e(TAG, "Could not parse AdAdapterConfigParser", e);
        }
    }
}
