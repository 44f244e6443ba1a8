// Small stand-in replacement for the ksoap2 library, written for this project (not the library's code).
package org.ksoap2;

import java.io.IOException;
import org.kxml2.kdom.Element;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/** SOAP 1.1 envelope: header elements out, one body object out, the parsed body (or a SoapFault) in. */
public abstract class SoapEnvelope {
    public static final int VER11 = 110;
    static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    public Element[] headerOut;
    public Object bodyIn;
    protected Object bodyOut;

    /**
     * The version is ignored and the SOAP 1.1 envelope namespace is always used, whereas the
     * ksoap2 library picks the envelope and encoding namespaces from the version.
     */
    public SoapEnvelope(int version) {
    }

    protected abstract void writeBody(XmlSerializer s) throws IOException;

    /** Called with the parser on the start tag of the first child of soap:Body; must end on its end tag. */
    protected abstract Object readBody(XmlPullParser p) throws IOException, XmlPullParserException;

    public void write(XmlSerializer s) throws IOException {
        s.setPrefix("soap", ENV);
        s.startTag(ENV, "Envelope");
        if (headerOut != null && headerOut.length > 0) {
            s.startTag(ENV, "Header");
            for (Element e : headerOut) {
                if (e != null) e.write(s);
            }
            s.endTag(ENV, "Header");
        }
        s.startTag(ENV, "Body");
        writeBody(s);
        s.endTag(ENV, "Body");
        s.endTag(ENV, "Envelope");
    }

    public void parse(XmlPullParser p) throws IOException, XmlPullParserException {
        bodyIn = null;
        p.nextTag();
        p.require(XmlPullParser.START_TAG, ENV, "Envelope");
        while (p.nextTag() == XmlPullParser.START_TAG) {
            // Header elements of a reply are skipped and not kept, unlike the ksoap2 library,
            // which parses them into headerIn.
            if (!"Body".equals(p.getName()) || !ENV.equals(p.getNamespace())) {
                skip(p);
                continue;
            }
            if (p.nextTag() == XmlPullParser.START_TAG) {
                boolean fault = "Fault".equals(p.getName()) && ENV.equals(p.getNamespace());
                bodyIn = fault ? readFault(p) : readBody(p);
                while (p.nextTag() == XmlPullParser.START_TAG) skip(p);
            }
        }
    }

    private static SoapFault readFault(XmlPullParser p) throws IOException, XmlPullParserException {
        String text = null;
        while (p.nextTag() == XmlPullParser.START_TAG) {
            if ("faultstring".equals(p.getName())) text = p.nextText();
            else skip(p);
        }
        return new SoapFault(text);
    }

    private static void skip(XmlPullParser p) throws IOException, XmlPullParserException {
        for (int depth = 1; depth > 0; ) {
            int t = p.next();
            if (t == XmlPullParser.START_TAG) depth++;
            else if (t == XmlPullParser.END_TAG) depth--;
            else if (t == XmlPullParser.END_DOCUMENT) throw new XmlPullParserException("unexpected end of document");
        }
    }
}
