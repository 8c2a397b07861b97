package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;

/**
 * Stand-in for ksoap2-android's SoapSerializationEnvelope: writes bodyOut as a SOAP 1.1 envelope
 * and reads the first element of a response body back into bodyIn (nested SoapObjects, leaf text
 * as String).
 */
public class SoapSerializationEnvelope extends SoapEnvelope {
    public boolean dotNet;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    public void write(XmlSerializer xml) throws IOException {
        xml.startDocument("UTF-8", null);
        xml.setPrefix("v", ENV);
        xml.startTag(ENV, "Envelope");
        xml.startTag(ENV, "Body");
        SoapObject out = (SoapObject) bodyOut;
        xml.setPrefix("", out.namespace);
        xml.startTag(out.namespace, out.name);
        writeProperties(xml, out);
        xml.endTag(out.namespace, out.name);
        xml.endTag(ENV, "Body");
        xml.endTag(ENV, "Envelope");
        xml.endDocument();
    }

    private void writeProperties(XmlSerializer xml, SoapObject obj) throws IOException {
        // .NET services take the children in the request's namespace.
        String ns = dotNet ? obj.namespace : "";
        for (int i = 0; i < obj.names.size(); i++) {
            Object value = obj.values.get(i);
            xml.startTag(ns, obj.names.get(i));
            if (value instanceof SoapObject) {
                writeProperties(xml, (SoapObject) value);
            } else if (value != null) {
                xml.text(value.toString());
            }
            xml.endTag(ns, obj.names.get(i));
        }
    }

    public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() == XmlPullParser.START_TAG && "Body".equals(parser.getName())) {
                while (parser.next() != XmlPullParser.START_TAG) {
                    if (parser.getEventType() == XmlPullParser.END_TAG) {
                        return;
                    }
                }
                bodyIn = readElement(parser);
                return;
            }
        }
    }

    private Object readElement(XmlPullParser parser) throws IOException, XmlPullParserException {
        SoapObject obj = new SoapObject(parser.getNamespace(), parser.getName());
        StringBuilder text = new StringBuilder();
        boolean nested = false;
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                nested = true;
                String name = parser.getName();
                obj.addProperty(name, readElement(parser));
            } else if (parser.getEventType() == XmlPullParser.TEXT) {
                text.append(parser.getText());
            }
        }
        return nested ? obj : text.toString().trim();
    }
}
