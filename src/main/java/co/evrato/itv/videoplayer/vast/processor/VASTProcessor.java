/*
 * Turns a VAST XML string into a VASTModel. process parses the string, fetches each wrapper's
 * VASTAdTagURI in turn and imports every parsed root under one VASTS element. It then reads media
 * files, tracking events and URLs from that merged document. The result goes into model, which
 * process clears first, so getModel is non-null only after a call returned SUCCESS. process blocks
 * the calling thread while wrappers are fetched.
 */
package co.evrato.itv.videoplayer.vast.processor;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import co.evrato.itv.videoplayer.vast.model.TRACKING_EVENTS_TYPE;
import co.evrato.itv.videoplayer.vast.model.Tracking;
import co.evrato.itv.videoplayer.vast.model.VASTModel;
import co.evrato.itv.videoplayer.vast.model.VideoClicks;
import co.evrato.itv.videoplayer.vast.util.DefaultMediaPicker;

/**
 * Reads a VAST answer: follows its wrappers (VASTAdTagURI) to the inline ad, merges every document
 * into one, collects the impression, error, tracking and click URLs of them all, and has the media
 * picker choose the file to play. process answers 0, or the VAST error code of what went wrong.
 */
public class VASTProcessor {

    public static final int SUCCESS = 0;
    public static final int ERROR_XML_PARSE = 100;
    public static final int ERROR_WRAPPER_LIMIT = 302;
    public static final int ERROR_NO_AD = 303;
    public static final int ERROR_NO_SUPPORTED_MEDIA = 403;

    /**
     * Limits how many wrappers are followed. Depths 0 to 4 may fetch, so there are at most five
     * fetches and six parsed documents.
     */
    private static final int MAX_WRAPPERS = 5;

    private final DefaultMediaPicker mediaPicker;
    private VASTModel model;

    public VASTProcessor(DefaultMediaPicker mediaPicker) {
        this.mediaPicker = mediaPicker;
    }

    public VASTModel getModel() {
        return model;
    }

    public int process(String xml) {
        // Cleared first, so a failed call never leaves a previous ad's model behind.
        model = null;
        if (xml == null || xml.trim().isEmpty())
            return ERROR_NO_AD;
        try {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            Document merged = builder.newDocument();
            Element root = merged.createElement("VASTS");
            merged.appendChild(root);

            // current holds the XML to parse: the input on the first pass, the fetched wrapper
            // target on later passes.
            String current = xml;
            for (int depth = 0; ; depth++) {
                Document document = builder.parse(new ByteArrayInputStream(current.getBytes(StandardCharsets.UTF_8)));
                root.appendChild(merged.importNode(document.getDocumentElement(), true));
                // Looks in the just-parsed document only, so an earlier wrapper's tag is never
                // followed twice.
                String wrapped = text(document, "VASTAdTagURI");
                if (wrapped == null)
                    break;
                // With MAX_WRAPPERS at 5, a sixth document that still wraps returns 302 before any
                // sixth fetch.
                if (depth >= MAX_WRAPPERS)
                    return ERROR_WRAPPER_LIMIT;
                current = fetch(wrapped);
                // A failed or empty fetch counts as no ad, not as a parse error.
                if (current == null)
                    return ERROR_NO_AD;
            }

            // Checks across all merged documents, so a wrapper chain that ends without any Ad
            // element gives 303.
            if (merged.getElementsByTagName("Ad").getLength() == 0)
                return ERROR_NO_AD;
            List<DefaultMediaPicker.MediaFile> mediaFiles = new ArrayList<>();
            NodeList files = merged.getElementsByTagName("MediaFile");
            for (int i = 0; i < files.getLength(); i++) {
                Element file = (Element) files.item(i);
                // Missing or non-numeric width and height become 0 through number.
                mediaFiles.add(new DefaultMediaPicker.MediaFile(file.getTextContent().trim(), file.getAttribute("type"),
                        number(file.getAttribute("width")), number(file.getAttribute("height"))));
            }
            String mediaUrl = mediaPicker.pick(mediaFiles);
            if (mediaUrl == null)
                return ERROR_NO_SUPPORTED_MEDIA;

            List<Tracking> trackings = new ArrayList<>();
            NodeList events = merged.getElementsByTagName("Tracking");
            for (int i = 0; i < events.getLength(); i++) {
                Element event = (Element) events.item(i);
                try {
                    Tracking tracking = new Tracking();
                    // Event names must match an enum constant exactly. A missing attribute reads
                    // as "" and is skipped like any unknown name.
                    tracking.setEvent(TRACKING_EVENTS_TYPE.valueOf(event.getAttribute("event")));
                    tracking.setValue(event.getTextContent().trim());
                    trackings.add(tracking);
                } catch (IllegalArgumentException e) {
                    // An event this player does not report.
                }
            }
            // Outer documents were imported first. Single-value fields such as ClickThrough
            // therefore take the first non-empty value in wrapper-to-inline order, while list
            // fields gather from every level.
            model = new VASTModel(merged, mediaUrl, texts(merged, "Impression"), texts(merged, "Error"), trackings,
                    new VideoClicks(text(merged, "ClickThrough"), texts(merged, "ClickTracking")));
            return SUCCESS;
        } catch (Exception e) {
            // Any other failure, including malformed XML, leaves model null and reports 100.
            e.printStackTrace();
            return ERROR_XML_PARSE;
        }
    }

    private static String text(Document document, String tag) {
        List<String> texts = texts(document, tag);
        // Returns the first non-empty text in document order, or null if there is none.
        return texts.isEmpty() ? null : texts.get(0);
    }

    private static List<String> texts(Document document, String tag) {
        List<String> texts = new ArrayList<>();
        NodeList nodes = document.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            String text = node.getTextContent().trim();
            // Blank elements are dropped, so callers never get empty URLs.
            if (!text.isEmpty())
                texts.add(text);
        }
        return texts;
    }

    private static int number(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String fetch(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url.trim()).openConnection();
            // Connecting and reading are each capped at five seconds.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
                // The \A delimiter makes the whole body one token; an empty body gives null.
                return scanner.useDelimiter("\\A").hasNext() ? scanner.next() : null;
            }
        } catch (Exception e) {
            return null;
        }
    }
}
