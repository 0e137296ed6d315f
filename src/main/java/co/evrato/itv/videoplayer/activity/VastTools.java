/*
 * Fetches and parses VAST ad responses off the main thread, and reads extra details from the
 * parsed model. parseVast downloads the tag with fetchContent, runs it through VASTProcessor with
 * a DefaultMediaPicker, and hands the Observer either the resulting model or null. That callback
 * runs on the worker thread, so callers must switch threads before touching views. The other
 * helpers query the model's DOM for a skip marker or an Android overlay prompt, and pass lists of
 * tracking URLs to HttpTools.
 */
package co.evrato.itv.videoplayer.activity;

import android.content.Context;

import co.evrato.itv.videoplayer.vast.model.VASTModel;
import co.evrato.itv.videoplayer.vast.processor.VASTProcessor;
import co.evrato.itv.videoplayer.vast.util.DefaultMediaPicker;
import co.evrato.itv.videoplayer.vast.util.HttpTools;
import co.evrato.mercury.MLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.List;
import java.util.Observer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class VastTools {

    /**
     * Returns at once. The callback arrives later, on a thread this call starts, with a VASTModel
     * when process returns 0 and null for any other code.
     */
    public static void parseVast(final Context context, final String vastUrl, final Observer observer) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String document = fetchContent(vastUrl);
                // Create a media picker to choose what media file (from the VAST) is adapted to the media constraints of the video player
                DefaultMediaPicker mediaPicker = new DefaultMediaPicker(context);
                // Process the VAST response to get the media file URL to be played
                VASTProcessor processor = new VASTProcessor(mediaPicker);
                int result = processor.process(document);
                if (result == 0) {
                    VASTModel vastModel = processor.getModel();
                    observer.update(null, vastModel);
                } else {
                    MLog.e(VastTools.class.getSimpleName(), "error=" + result);
                    observer.update(null, null);
                }
            }
        }).start();
    }


    /**
     * Replaces every occurrence of the %%RANDOM%% token with the same ten-digit number.
     * floor(random * 9e9) lies between 0 and 8999999999, so adding 1000000000 gives a value from
     * 1000000000 to 9999999999.
     */
    public static String correctVastUrl(String vastUrl) {
        vastUrl = vastUrl.replace("%%RANDOM%%", String.valueOf((long)(1000000000L + Math.floor(Math.random() * 9e9))));
        return vastUrl;
    }

    /**
     * Reads the whole response line by line and appends the platform line separator after each
     * line, the last one included. Returns null on any exception, such as a malformed URL or a
     * failed connection.
     */
    private static String fetchContent(String url) {

        URL vastUrl;
        BufferedReader in = null;
        String inputLine;

        try {

            vastUrl = new URL(url);
            in = new BufferedReader(new InputStreamReader(vastUrl.openStream()));
            StringBuffer buffer = new StringBuffer();

            while ((inputLine = in.readLine()) != null)
                buffer.append(inputLine).append(System.getProperty("line.separator"));

            return buffer.toString();

        } catch (Exception e) {
            e.printStackTrace();
            MLog.e(VastTools.class.getSimpleName(), e.getMessage());
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {/* empty */}
            }
        }

        return null;

    }

    /**
     * True only when the first attribute of the first Ad element has the value SKIPAD. A missing
     * document, Ad element or attribute throws, is logged, and yields false.
     */
    public static boolean isSkipVast(VASTModel vastModel) {

        boolean skip = false;
        try {
            Document vastDoc = vastModel.getVastsDocument();
            NodeList list = vastDoc.getElementsByTagName("Ad");
            Node n = list.item(0).getAttributes().item(0);
            skip = n.getNodeValue().equals("SKIPAD");
        } catch (Exception e) {
            e.printStackTrace();
            MLog.e(VastTools.class.getSimpleName(), e.getMessage());
        }

        return skip;

    }

    /**
     * The break leaves only the inner loop, so every Extension is scanned and the Prompt of the
     * last Android extension wins. An exception, such as an Extension without platformType or a
     * null model, ends the scan and returns whatever was found before it.
     */
    public static String getOverlayText(VASTModel vastModel) {

        String prompt = null;
        try {
            Document vastDoc = vastModel.getVastsDocument();
            Element rootElement = vastDoc.getDocumentElement();
            NodeList extensions = rootElement.getElementsByTagName("Extension");
            for (int i = 0; i < extensions.getLength(); i++) {
                Node extension = extensions.item(i);
                Node platformTypeAttr = extension.getAttributes().getNamedItem("platformType");
                String platformType = platformTypeAttr.getNodeValue();
                if (platformType.equals("Android")) {
                    NodeList children = extension.getChildNodes();
                    for (int j = 0; j < children.getLength(); j++) {
                        Node node = children.item(j);
                        String nodeName = node.getNodeName();
                        if (nodeName.equals("Prompt")) {
                            prompt = node.getTextContent();
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            MLog.e(VastTools.class.getSimpleName(), e.getMessage());
        }

        return prompt;

    }

    /**
     * A null list is ignored; otherwise each URL is passed to HttpTools.httpGetURL in list order.
     */
    public static void fireUrls(List<String> urls) {
        if (urls != null) {
            for (String url : urls) {
                HttpTools.httpGetURL(url);
            }
        }
    }

}
