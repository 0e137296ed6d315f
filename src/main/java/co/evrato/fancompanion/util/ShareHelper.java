/*
 * Shares an element's title together with its deep link, placed into the configured share template
 * when one is set. It then logs a share event in analytics for articles and galleries.
 */
package co.evrato.fancompanion.util;

import android.app.Activity;
import android.text.TextUtils;

import co.evrato.fancompanion.GATracker;
import co.evrato.fancompanion.RMApplication;
import co.evrato.mercury.lvisbindings.AppSettings;
import co.evrato.mercury.lvisbindings.LViSBridge;
import co.evrato.mercury.tools.ShareTools;

import java.util.regex.Matcher;

import uk.co.evrato.lvis.model.Event;
import uk.co.evrato.lvis.model.elements.base.Element;

public class ShareHelper {

    public static void share(Activity activity, Event event, Element element){
        String title = LViSBridge.Parser.getDataTitleText(element);
        String deeplink = LViSBridge.Parser.getDataDeepLink(element);
        String shareTemplate = AppSettings.getString("share_text");

        if (!TextUtils.isEmpty(shareTemplate)) {
            // Replace the <<link>> placeholder, case-insensitively, with the deep link
            shareTemplate = shareTemplate.replaceAll("(?i)<<link>>", Matcher.quoteReplacement(deeplink));
            ShareTools.share(activity, title, shareTemplate);
        } else {
            ShareTools.share(activity, title, deeplink);
        }

        // Elements of other types are still shared but not tracked.
        if (LViSBridge.isArticleElement(element)) {
            RMApplication.globalTracker.trackEvent(GATracker.Category.ARTICLE, GATracker.Action.SHARE, title);
        } else if (LViSBridge.isGalleryElement(element)) {
            RMApplication.globalTracker.trackEvent(GATracker.Category.GALLERY, GATracker.Action.SHARE, title);
        }
    }
}
