/*
 * Parses every ad element of a response document into adapter parameters and passes each set to
 * the ResponseBuilder. For each ad, the element's own attributes seed a base map. Its beacons
 * children fill a beacon map keyed by each beacon's type attribute, and script children under
 * endcard fill an endcard map. Any other element child adds its trimmed text to the base map under
 * its tag name. parse uses the expression that compileExpressions stores, so it depends on that
 * call having happened first.
 */
package com.peltabex.mediation.api.parser.components;

import android.support.annotation.NonNull;
import android.util.Base64;

import com.peltabex.mediation.api.ResponseBuilder;
import com.peltabex.mediation.api.parser.ResponseParser;
import com.peltabex.mediation.data.AdAdapterParameters;
import com.peltabex.mediation.log.FuseLog;

import java.util.HashMap;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AdAdapterParametersParser extends ResponseParser.Component {
    private static final String TAG = "ResponseParser.Component." + AdAdapterParametersParser.class.getSimpleName();
    /**
     * Set by compileExpressions; selects each ad under ads under the root xml element.
     */
    private XPathExpression xPathExpression;

    public AdAdapterParametersParser(@NonNull final XPath XPath) {
        super(XPath);
    }

    @Override
    protected void compileExpressions() throws XPathExpressionException {
        this.xPathExpression = mXPath.compile("/xml/ads/ad");
    }

    @Override
    public void parse(@NonNull final Document document, @NonNull final ResponseBuilder responseBuilder) {
        // Counts ads that threw while being parsed, so they are reported in one log line after the
        // loop instead of one line per ad.
        int errors = 0;
        try {
            NodeList ads = (NodeList) xPathExpression.evaluate(document, XPathConstants.NODESET);
            Node adNode;
            for (int i = 0; i < ads.getLength(); i++) {
                try {
                    adNode = ads.item(i);
                    // Attributes seed the map, and a later child element with the same name
                    // overwrites the attribute's value through put.
                    HashMap<String, String> adAttr = getAttributes(adNode);
                    HashMap<String, String> beaconAttr = new HashMap<>();
                    HashMap<String, String> endcardAttr = new HashMap<>();
                    NodeList adChildren = adNode.getChildNodes();
                    for (int j = 0; j < adChildren.getLength(); j++) {
                        Node adChild = adChildren.item(j);
                        String nodeName = adChild.getNodeName();
                        if (nodeName.equals("beacons")) {
                            final NodeList beaconList = adChild.getChildNodes();
                            for (int k = 0; k < beaconList.getLength(); k++) {
                                final Node beaconNode = beaconList.item(k);
                                // Only element children count, so whitespace text between beacon
                                // tags is skipped.
                                if (beaconNode.getNodeType() == Node.ELEMENT_NODE) {
                                    final HashMap<String, String> beaconAttrs = getAttributes(beaconNode);
                                    final String beaconType = beaconAttrs.get("type");
                                    final String beaconValue = beaconNode.getTextContent().trim();
                                    // A later beacon with the same type replaces the earlier one.
                                    beaconAttr.put(beaconType, beaconValue);
                                }
                            }
                        } else if (nodeName.equals("endcard")) {
                            final NodeList endcardList = adChild.getChildNodes();
                            for (int k = 0; k < endcardList.getLength(); k++) {
                                final Node endcardNode = endcardList.item(k);
                                final String nodeNameEndcard = endcardNode.getNodeName();
                                // Each script child writes the same key, so when there are several
                                // only the last one is kept.
                                if (nodeNameEndcard.equals("script")) {
                                    final String scriptValue = endcardNode.getTextContent().trim();
                                    final HashMap<String, String> endcardAttrs = getAttributes(endcardNode);
                                    final String decodeStr = endcardAttrs.get("encoded");
                                    // Only the exact value "1" means encoded; a missing attribute
                                    // or any other value leaves the text as it is.
                                    final boolean encoded = decodeStr != null && decodeStr.equals("1");
                                    String decodedScript = scriptValue;
                                    if (encoded) {
                                        // The decoded bytes become a String in the platform
                                        // default charset; for example, "aGk=" becomes "hi".
                                        decodedScript = new String(Base64.decode(scriptValue, Base64.DEFAULT));
                                    }
                                    endcardAttr.put("script", decodedScript);
                                }
                            }
                        } else if (adChild.getNodeType() == Node.ELEMENT_NODE) {
                            String value = adChild.getTextContent();
                            if (nodeName.equals("script")) {
                                final HashMap<String, String> scriptAttrs = getAttributes(adChild);
                                final String decodeStr = scriptAttrs.get("encoded");
                                final boolean encoded = decodeStr != null && decodeStr.equals("1");
                                if (encoded) {
                                    // Decoding uses the untrimmed text, and trimming is applied
                                    // afterwards when the value is stored.
                                    value = new String(Base64.decode(value, Base64.DEFAULT));
                                }
                            }
                            adAttr.put(nodeName, value.trim());
                        }
                    }
                    // Beacon and endcard maps stay empty when the ad has no such children.
                    responseBuilder.addAdAdapterParameters(AdAdapterParameters.createFromValues(adAttr, beaconAttr, endcardAttr));
                } catch (Exception e) {
                    errors++;
                }
            }
            if (errors > 0) {
                FuseLog.e(TAG, "Failed to parse " + errors + "<ad> elements");
            }
        } catch (XPathExpressionException e) {
            FuseLog.e(TAG, "Could not parse AdAdapterParametersParser", e);
        }
    }
}
