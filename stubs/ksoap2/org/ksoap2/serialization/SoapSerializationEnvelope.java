// Small stand-in replacement for the ksoap2 library, written for this project (not the library's code).
package org.ksoap2.serialization;

import java.io.IOException;
import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/** Writes a SoapObject as the request body and reads the reply body back into SoapObjects. */
public class SoapSerializationEnvelope extends SoapEnvelope {
    /** .NET style: the body element declares its namespace as default and child elements are qualified with it. */
    public boolean dotNet;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    @Override
    protected void writeBody(XmlSerializer s) throws IOException {
        if (!(bodyOut instanceof SoapObject)) return;
        SoapObject o = (SoapObject) bodyOut;
        if (dotNet) s.setPrefix("", o.namespace);
        writeElement(s, o.namespace, o.name, o);
    }

    private void writeElement(XmlSerializer s, String ns, String name, Object value) throws IOException {
        s.startTag(ns, name);
        if (value instanceof SoapObject) {
            SoapObject o = (SoapObject) value;
            String childNs = dotNet ? o.namespace : "";
            for (int i = 0; i < o.names.size(); i++) {
                writeElement(s, childNs, o.names.get(i), o.values.get(i));
            }
        } else if (value != null) {
            s.text(value.toString());
        }
        s.endTag(ns, name);
    }

    @Override
    protected Object readBody(XmlPullParser p) throws IOException, XmlPullParserException {
        return read(p, true);
    }

    /** Elements with child elements become SoapObjects; leaf elements become their text. */
    private static Object read(XmlPullParser p, boolean asObject) throws IOException, XmlPullParserException {
        SoapObject o = new SoapObject(p.getNamespace(), p.getName());
        StringBuilder text = new StringBuilder();
        for (int t = p.next(); t != XmlPullParser.END_TAG; t = p.next()) {
            if (t == XmlPullParser.START_TAG) o.add(p.getName(), read(p, false));
            else if (t == XmlPullParser.TEXT) text.append(p.getText());
            else if (t == XmlPullParser.END_DOCUMENT) throw new XmlPullParserException("unexpected end of document");
        }
        return asObject || !o.names.isEmpty() ? o : text.toString();
    }
}
