/*
 * Parses XML from text, an InputSource or a File into its root element, then reads values from
 * that element by tag name. The builder asks the parser not to load external entities or external
 * DTDs. The getters return null or a caller-given default instead of throwing when a tag is
 * missing, empty or unparsable. Lookups use getElementsByTagName, so they match descendants at any
 * depth, not only direct children. Two static flags set the default behaviour of the short
 * getString overload.
 */
package com.galneno.controls.objects;

import com.galneno.controls.statics.Strings;

import java.io.File;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class Xml {

    /**
     * Global defaults read by the two-argument getString; they are shared by every caller, so
     * changing one changes every later call.
     */
    public static boolean missing_to_empty = false;
    public static boolean null_to_empty = false;


    public static Element parse(String xml) throws Exception {

        // Delegates to the InputSource overload, so string input is parsed with the same builder
        // settings.
        return Xml.parse(Strings.StringToInputSource(xml));

    }

    public static Element parse(InputSource xml) throws Exception {

        DocumentBuilder db = newDocumentBuilder();
        Document dom = db.parse(xml);

        // Only the root element is returned; the Document is not kept.
        return dom.getDocumentElement();

    }

    public static Element parse(File xml) throws Exception {

        DocumentBuilder db = newDocumentBuilder();
        Document dom = db.parse(xml);

        return dom.getDocumentElement();

    }

    // Document builder that does not load external entities or DTDs (where the parser supports it)
    private static DocumentBuilder newDocumentBuilder() throws Exception {

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Each feature is set in its own try, so a parser that rejects one feature name still gets
        // the others and a builder is still returned.
        try { factory.setFeature("http://xml.org/sax/features/external-general-entities", false); } catch (Exception ignored) { }
        try { factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); } catch (Exception ignored) { }
        try { factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); } catch (Exception ignored) { }
        return factory.newDocumentBuilder();

    }


    public static boolean hasKey(Element elm, String name) {

        try {

            if (elm == null) return false;
            if (Strings.isEmptyOrNull(name)) return false;
            // A match anywhere below elm counts, so a nested element with this name makes this
            // true.
            if (elm.getElementsByTagName(name).getLength() > 0) return true;
            return false;


        } catch (Exception e) {
            return false;
        }


    }


    public static String getValue(Element elm) {

        // Value of the first child
        try {
            // A null elm or an element with no children throws, and that is caught as null;
            // <a>5</a> gives "5", while for <a><b/></a> the first child is an element, whose node
            // value is null.
            return elm.getFirstChild().getNodeValue();
        } catch (Exception e) {
            return null;
        }

    }

    public static String getValue(Element elm, String name) {

        // Based on key name
        try {
            // Reads the first child node of the first matching descendant; <n/> has no child, so
            // item(0) is null, the chained call throws and null is returned.
            return elm.getElementsByTagName(name).item(0).getChildNodes().item(0).getNodeValue();
        } catch (Exception e) {
            return null;
        }

    }


    public static String getString(Element elm, String name) {
        return getString(elm, name, null_to_empty, missing_to_empty);
    }

    public static String getString(Element elm, String name, boolean null_to_empty, boolean missing_to_empty) {

        String value = getValue(elm, name);
        // A missing tag and an empty element both reach here as null, so either flag turns them
        // into ""; with both flags false, null is returned.
        if (value == null) return (null_to_empty || missing_to_empty) ? "" : null;
        // Only null_to_empty maps the literal text "null", in any case, to "".
        if (null_to_empty && value.equalsIgnoreCase("null")) return "";
        return value;

    }


    public static int getInt(Element elm, String name) {
        return getInt(elm, name, 0);
    }

    public static int getInt(Element elm, String name, int default_value) {

        String value = getValue(elm, name);
        if (value == null) return default_value;
        try {
            // parseInt does not trim, so " 5" with spaces falls back to the default, as does an
            // overflowing value such as "3000000000".
            return Integer.parseInt(value);
        } catch (Exception e) {
            return default_value;
        }

    }


    public static long getLong(Element elm, String name) {
        return getLong(elm, name, 0);
    }

    public static long getLong(Element elm, String name, long default_value) {

        String value = getValue(elm, name);
        if (value == null) return default_value;
        try {
            return Long.parseLong(value);
        } catch (Exception e) {
            return default_value;
        }

    }


    public static double getDouble(Element elm, String name) {
        return getDouble(elm, name, 0D);
    }

    public  static double getDouble(Element elm, String name, double default_value) {

        String value = getValue(elm, name);
        if (value == null) return default_value;
        try {
            // Unlike parseInt, parseDouble accepts surrounding whitespace and forms such as "1e3".
            return Double.parseDouble(value);
        } catch (Exception e) {
            return default_value;
        }

    }


    public static Float getFloat(Element elm, String name) {
        return getFloat(elm, name, 0f);
    }

    public static Float getFloat(Element elm, String name, float default_value) {

        String value = getValue(elm, name);
        if (value == null) return default_value;
        try {
            return Float.parseFloat(value);
        } catch (Exception e) {
            return default_value;
        }

    }




    public static boolean getBoolean(Element elm, String name) {
        return getBoolean(elm, name, false);
    }

    public static boolean getBoolean(Element elm, String name, boolean default_value) {

        String value = getValue(elm, name);
        if (value == null) return default_value;
        // Any text that is present but not "1", "true" or "on", such as "yes" or "0", gives false
        // rather than the default.
        return (value.equals("1") || value.equalsIgnoreCase("true") || value.equalsIgnoreCase("on"));

    }



    public static String getAttribute(Element elm, String name) {

        if (elm == null) return null;
        if (Strings.isEmptyOrNull(name)) return null;


        try {
            // The DOM returns "" for an absent attribute, so null comes only from a bad elm or
            // name, or from an exception.
            return elm.getAttribute(name);
        } catch (Exception e) {
            return null;
        }



    }



    public static Element[] getElements(Element elm, String name) {

        Node[] nodes = getNodes(elm, name);
        Element[] elements = new Element[nodes.length];

        for (int i = 0; i < nodes.length; i++) {
            // The cast cannot fail, because getNodes keeps only element nodes.
            elements[i] = (Element) nodes[i];
        }

        return elements;

    }

    public static Element getElement(Element elm, String name) {
        return getElement(elm, name, 0);
    }

    public static Element getElement(Element elm, String name, int offset) {
        return (Element) getNode(elm, name, offset);
    }


    public static Node[] getNodes(Element elm, String name) {

        if (elm == null) return new Node[0];
        if (Strings.isEmptyOrNull(name)) return new Node[0];


        ArrayList<Node> output = new ArrayList<>();
        try {


            // Get nodes
            NodeList nodes = elm.getElementsByTagName(name);
            if (nodes == null || nodes.getLength() <= 0) return output.toArray(new Node[output.size()]);
            for (int i = 0; i < nodes.getLength(); i++) {


                Node node = nodes.item(i);
                if (node.getNodeType() != Node.ELEMENT_NODE) continue;      // Check if the node is an element xml object


                output.add(node);           // Add node to array


            }


        } catch (Exception e) {}


        // An exception during the walk still returns the nodes gathered so far; the result is
        // never null.
        return output.toArray(new Node[output.size()]);


    }

    public static Node getNode(Element elm, String name) {
        return getNode(elm, name, 0);
    }

    public static Node getNode(Element elm, String name, int offset) {


        if (elm == null) return null;
        if (Strings.isEmptyOrNull(name)) return null;


        try {


            // Get nodes
            NodeList nodes = elm.getElementsByTagName(name);
            // The offset counts matches in document order; with three <item> descendants, offset 2
            // is the third and offset 3 returns null. A negative offset passes this check,
            // item(-1) returns null, and the thrown exception ends in null.
            if (nodes == null || nodes.getLength() <= offset) return null;


            Node node = nodes.item(offset);                // Get node from offset
            if (node.getNodeType() != Node.ELEMENT_NODE) return null;   // Check if the node is an element xml object


            return node;            // Return the node


        } catch (Exception e) { }


        return null;


    }

}
