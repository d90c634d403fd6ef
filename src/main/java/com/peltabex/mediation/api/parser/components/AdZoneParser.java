/*
 * Builds one AdZone per zone element under /xml/adzones from that element's attributes alone and
 * adds it to the shared builder. Child content of a zone is ignored.
 */
package com.peltabex.mediation.api.parser.components;

import android.support.annotation.NonNull;

import com.peltabex.mediation.api.ResponseBuilder;
import com.peltabex.mediation.api.parser.ResponseParser;
import com.peltabex.mediation.data.AdZone;
import com.peltabex.mediation.log.FuseLog;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

/**
 * Turns each /xml/adzones/zone element into an ad zone. A bad zone is skipped.
 */
public class AdZoneParser extends ResponseParser.Component {
    private static final String TAG = "ResponseParser.Component." + AdZoneParser.class.getSimpleName();
    private XPathExpression xPathExpression;

    public AdZoneParser(@NonNull final XPath XPath) {
        super(XPath);
    }

    @Override
    protected void compileExpressions() throws XPathExpressionException {
        this.xPathExpression = mXPath.compile("/xml/adzones/zone");
    }

    @Override
    public void parse(@NonNull final Document document, @NonNull final ResponseBuilder responseBuilder) {
        try {
            // A missing zones section gives an empty list, so the response has no zones instead of
            // failing.
            NodeList zones = (NodeList) xPathExpression.evaluate(document, XPathConstants.NODESET);
            for (int i = 0; i < zones.getLength(); i++) {
                try {
                    responseBuilder.addAdZones(AdZone.createFromValues(getAttributes(zones.item(i))));
                } catch (Exception e) {
                    // A zone whose attributes AdZone rejects is logged and skipped, and the
                    // remaining zones are still added.
                    FuseLog.e(TAG, "Failed to parse <zone> element", e);
                }
            }
        } catch (XPathExpressionException e) {
            // Only evaluation errors land here; the other components still run afterwards.
            FuseLog.e(TAG, "Could not parse AdZoneParser", e);
        }
    }
}
