package com.belbelio.eclipse.targetregistereditor.core.convert;

/*
 * Stand-in for the IDE's register-file converter, which this machine lacks. It converts a CMSIS
 * System View Description (SVD) into a TCF file: its peripherals (with derivedFrom), clusters,
 * registers and their dim arrays, and bit fields. Register size, access, reset value and reset
 * mask are inherited from the device and peripheral as SVD defines. Each register is written at
 * its absolute address.
 */

import com.belbelio.eclipse.targetregistereditor.core.xml.ConversionStatusMsg;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class PerformConversion implements IGenerateTCF {

    private static final List<String> REGISTER_PROPERTIES = Arrays.asList("size", "access", "resetValue", "resetMask");
    private static final Pattern BIT_RANGE = Pattern.compile("\\[(\\d+):(\\d+)\\]");
    private static final Pattern INDEX_RANGE = Pattern.compile("(\\d+)-(\\d+)");

    @Override
    public ConversionStatusMsg[] convertDataSource(File source, File target, DataType type, boolean overwrite)
            throws TargetConfigurationEditorException {
        if (target.exists() && !overwrite) {
            throw new TargetConfigurationEditorException(target + " exists already", null);
        }
        List<ConversionStatusMsg> warnings = new ArrayList<>();
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            Element device = factory.newDocumentBuilder().parse(source).getDocumentElement();
            Document tcf = factory.newDocumentBuilder().newDocument();
            Element board = append(append(tcf, "boards"), "board");
            Map<String, String> deviceProperties = inherit(Collections.<String, String> emptyMap(), device);
            List<Element> peripherals = children(child(device, "peripherals"), "peripheral");
            Map<String, Element> byName = new HashMap<>();
            for (Element peripheral : peripherals) {
                byName.put(text(peripheral, "name"), peripheral);
            }
            for (Element peripheral : peripherals) {
                Element base = byName.get(peripheral.getAttribute("derivedFrom"));
                Element registers = child(peripheral, "registers");
                if (registers == null && base != null) {
                    registers = child(base, "registers");
                }
                Element out = append(board, "peripheral");
                out.setAttribute("name", text(peripheral, "name"));
                describe(out, text(peripheral, "description") == null && base != null ? base : peripheral);
                Map<String, String> properties = inherit(base == null ? deviceProperties : inherit(deviceProperties, base), peripheral);
                addRegisters(out, registers, number(text(peripheral, "baseAddress")), properties, warnings);
            }
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.transform(new DOMSource(tcf), new StreamResult(target));
        } catch (SAXException | IOException | ParserConfigurationException | TransformerException | RuntimeException e) {
            throw new TargetConfigurationEditorException(source + ": " + e.getLocalizedMessage(), e);
        }
        return warnings.toArray(new ConversionStatusMsg[0]);
    }

    /** Writes the registers of a peripheral or cluster, each element with its dim array. */
    private void addRegisters(Element out, Element container, long base, Map<String, String> properties,
            List<ConversionStatusMsg> warnings) {
        for (Element element : children(container, null)) {
            String kind = element.getTagName();
            if (!kind.equals("register") && !kind.equals("cluster")) {
                continue;
            }
            String name = text(element, "name");
            String offset = text(element, "addressOffset");
            if (offset == null) {
                warnings.add(new ConversionStatusMsg(kind + " " + name + " has no addressOffset and is left out"));
                continue;
            }
            Map<String, String> inherited = inherit(properties, element);
            List<String> indices = indices(element);
            long increment = indices.size() > 1 ? number(text(element, "dimIncrement")) : 0;
            for (int i = 0; i < indices.size(); i++) {
                long address = base + number(offset) + i * increment;
                String itemName = name.replace("[%s]", indices.get(i)).replace("%s", indices.get(i));
                if (kind.equals("cluster")) {
                    addRegisters(out, element, address, inherited, warnings);
                } else {
                    addRegister(out, element, itemName, address, inherited);
                }
            }
        }
    }

    private void addRegister(Element out, Element register, String name, long address, Map<String, String> properties) {
        Element tcfRegister = append(out, "register");
        tcfRegister.setAttribute("name", name);
        tcfRegister.setAttribute("offset", "0x" + Long.toHexString(address));
        String size = properties.get("size");
        tcfRegister.setAttribute("size", Long.toString(size == null ? 4 : number(size) / 8));
        String access = properties.get("access");
        if (access != null) {
            tcfRegister.setAttribute("access", access.equals("read-only") ? "READ_ONLY"
                    : access.startsWith("write") ? "WRITE_ONLY" : "READ_WRITE");
        }
        if (properties.get("resetValue") != null) {
            tcfRegister.setAttribute("reset_value", "0x" + Long.toHexString(number(properties.get("resetValue"))));
        }
        if (properties.get("resetMask") != null) {
            tcfRegister.setAttribute("reset_mask", "0x" + Long.toHexString(number(properties.get("resetMask"))));
        }
        describe(tcfRegister, register);
        for (Element field : children(child(register, "fields"), "field")) {
            long low;
            long high;
            Matcher range = BIT_RANGE.matcher(String.valueOf(text(field, "bitRange")));
            if (range.matches()) {
                high = Long.parseLong(range.group(1));
                low = Long.parseLong(range.group(2));
            } else if (text(field, "lsb") != null) {
                low = number(text(field, "lsb"));
                high = number(text(field, "msb"));
            } else {
                low = number(text(field, "bitOffset"));
                high = low + number(text(field, "bitWidth")) - 1;
            }
            Element bitField = append(tcfRegister, "bitField");
            bitField.setAttribute("name", text(field, "name"));
            bitField.setAttribute("high_bit", Long.toString(high));
            bitField.setAttribute("low_bit", Long.toString(low));
            describe(bitField, field);
        }
    }

    /** The indices of a dim array: dimIndex as a range or a list, else 0 to dim-1; one empty index without dim. */
    private static List<String> indices(Element element) {
        String dim = text(element, "dim");
        if (dim == null) {
            return Collections.singletonList("");
        }
        String dimIndex = text(element, "dimIndex");
        Matcher range = INDEX_RANGE.matcher(String.valueOf(dimIndex));
        if (dimIndex != null && !range.matches()) {
            return Arrays.asList(dimIndex.split("\\s*,\\s*"));
        }
        int first = dimIndex == null ? 0 : Integer.parseInt(range.group(1));
        List<String> indices = new ArrayList<>();
        for (int i = 0; i < number(dim); i++) {
            indices.add(Integer.toString(first + i));
        }
        return indices;
    }

    private static Map<String, String> inherit(Map<String, String> properties, Element element) {
        Map<String, String> inherited = new HashMap<>(properties);
        for (String property : REGISTER_PROPERTIES) {
            if (text(element, property) != null) {
                inherited.put(property, text(element, property));
            }
        }
        return inherited;
    }

    private static void describe(Element out, Element element) {
        String description = text(element, "description");
        if (description != null) {
            append(out, "description").setTextContent(description.replaceAll("\\s+", " "));
        }
    }

    /** An SVD number: decimal, 0x hexadecimal or # binary. */
    private static long number(String value) {
        if (value.startsWith("#")) {
            return Long.parseLong(value.substring(1), 2);
        }
        if (value.toLowerCase().startsWith("0x")) {
            return Long.parseLong(value.substring(2), 16);
        }
        return Long.parseLong(value);
    }

    private static Element append(Node parent, String tag) {
        Document document = parent instanceof Document ? (Document) parent : parent.getOwnerDocument();
        return (Element) parent.appendChild(document.createElement(tag));
    }

    private static Element child(Element parent, String tag) {
        List<Element> elements = children(parent, tag);
        return elements.isEmpty() ? null : elements.get(0);
    }

    private static String text(Element parent, String tag) {
        Element element = child(parent, tag);
        return element == null ? null : element.getTextContent().trim();
    }

    /** The child elements with a tag, or all of them for a null tag; none for a null parent. */
    private static List<Element> children(Element parent, String tag) {
        List<Element> elements = new ArrayList<>();
        NodeList nodes = parent == null ? null : parent.getChildNodes();
        for (int i = 0; nodes != null && i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node instanceof Element && (tag == null || tag.equals(node.getNodeName()))) {
                elements.add((Element) node);
            }
        }
        return elements;
    }
}
