/*
 * Sorts LViS events and elements by their Java type together with their content-type or
 * custom-field strings, and reads display fields out of them. The is-predicates pair an instanceof
 * check with an exact, case-sensitive string match against the nested EventType and ContentType
 * constants or equal literals. The nested Parser reads custom fields of frames and question fields
 * of polls, returns "" when a key is absent and passes image addresses through UrlTools.fixUrl.
 * Boolean fields count as set only when their text is exactly "true".
 */
package co.evrato.mercury.lvisbindings;

import android.text.TextUtils;

import co.evrato.mercury.tools.DigitTools;
import co.evrato.mercury.tools.UrlTools;

import com.google.gson.JsonArray;

import uk.co.evrato.lvis.model.Event;
import uk.co.evrato.lvis.model.elements.Data;
import uk.co.evrato.lvis.model.elements.Prediction;
import uk.co.evrato.lvis.model.elements.RegularPoll;
import uk.co.evrato.lvis.model.elements.base.BasePoll;
import uk.co.evrato.lvis.model.elements.base.Element;
import uk.co.evrato.lvis.model.elements.base.Frame;

public class LViSBridge {

    /**
     * Matched against the event's "event_type" custom field.
     */
    public class EventType {
        public static final String LIVE = "live";
        public static final String LATEST = "latest";
        public static final String LATEST_24_PLUS = "latest_24_plus";
        public static final String VOTE = "vote";
    }

    /**
     * Matched against an element's getContentType(); several predicates below compare against
     * literals equal to these values rather than the constants.
     */
    public class ContentType {
        public static final String LIVE_PLAY = "live_play";
        public static final String LIVE_PLAY_RESULTS = "live_play_results";

        public static final String AUDITION_GAME = "audition_game";
        public static final String QUIZ = "quiz";
        public static final String RATER = "rater";
        public static final String SIXTH_SENSE_AUDITIONS = "sixth-sense-auditions";
        public static final String SWINGOMETER = "swingometer";
        public static final String RATER_2 = "rater-2";
        public static final String SWIPER = "swiper";
        public static final String SIXTH_SENSE_SEMI = "sixth-sense-semi";
        public static final String RANKING_POLL = "ranking-poll";

        public static final String PROMO = "promo";
        public static final String PROMO_TILE = "promo_tile";
        public static final String SSTO = "ssto";
        public static final String MPU = "mpu";

        public static final String WEB_VIEW = "web_view";

        public static final String VIDEO = "video";
        public static final String INSTAGRAM = "sinstagram";
        public static final String SHOW_TWEET = "stweet";
        public static final String GALLERY = "image_gallery";
        public static final String ARTICLE = "article";

        public static final String EMOTE_A_LONG = "emote_a_long";
    }

    public class CellType {
        public static final String HERO = "hero";
    }

    /**
     * Each event predicate needs custom fields with an "event_type" key, so an event without one
     * matches none of them.
     */
    public static boolean isLatestEvent(Event event) {
        return event.getCustomFields() != null && event.getCustomFields().has("event_type") && event.getCustomFields().get("event_type").getAsString().equals(EventType.LATEST);
    }

    public static boolean isLiveEvent(Event event) {
        return event.getCustomFields() != null && event.getCustomFields().has("event_type") && event.getCustomFields().get("event_type").getAsString().equals(EventType.LIVE);
    }

    public static boolean isLatest24PlusEvent(Event event) {
        return event.getCustomFields() != null && event.getCustomFields().has("event_type") && event.getCustomFields().get("event_type").getAsString().equals(EventType.LATEST_24_PLUS);
    }

    public static boolean isVoteEvent(Event event) {
        return event.getCustomFields() != null && event.getCustomFields().has("event_type") && event.getCustomFields().get("event_type").getAsString().equals(EventType.VOTE);
    }

    /**
     * Only Data elements qualify; a poll with this content type does not match.
     */
    public static boolean isLivePlayResults(Element element) {
        return element instanceof Data && ((Data) element).getContentType().equals(ContentType.LIVE_PLAY_RESULTS);
    }

    /**
     * Accepts any BasePoll rather than only RegularPoll.
     */
    public static boolean isLivePlayElement(Element element) {
        return element instanceof BasePoll && ((BasePoll) element).getContentType().equals(ContentType.LIVE_PLAY);
    }

    /**
     * The literal is on the left, so a null content type gives false instead of throwing.
     */
    public static boolean isVideoElement(Element element) {
        return element instanceof Data && "video".equals(((Data) element).getContentType());
    }

    public static boolean isGalleryElement(Element element) {
        return element instanceof Data && ((Data) element).getContentType().equals(ContentType.GALLERY);
    }

    public static boolean isArticleElement(Element element) {
        return element instanceof Data && ((Data) element).getContentType().equals(ContentType.ARTICLE);
    }

    /**
     * Takes Data with no type check; false when custom fields are null or lack "is_profile",
     * otherwise that field's boolean value.
     */
    public static boolean isProfileElement(Data element) {
        return element.getCustomFields() != null && element.getCustomFields().has("is_profile") ? element.getCustomFields().get("is_profile").getAsBoolean() : false;
    }

    public static boolean isShowTweetElement(Element element) {
        return element instanceof Data && "stweet".equals(((Data) element).getContentType());
    }

    public static boolean isInstagramElement(Element element) {
        return element instanceof Data && "sinstagram".equals(((Data) element).getContentType());
    }

    /**
     * True for every RegularPoll, so it also holds for quiz, rater, swiper and the other
     * RegularPoll content types below.
     */
    public static boolean isPollElement(Element element) {
        return element instanceof RegularPoll;
    }

    public static boolean isAuditionGameElement(Element element) {
        return element instanceof RegularPoll && ((RegularPoll) element).getContentType().equals(ContentType.AUDITION_GAME);
    }

    public static boolean isQuizElement(Element element) {
        return element instanceof RegularPoll && ((RegularPoll) element).getContentType().equals(ContentType.QUIZ);
    }

    /**
     * True for every Prediction, including sixth-sense-auditions elements.
     */
    public static boolean isPredictionElement(Element element) {
        return element instanceof Prediction;
    }

    public static boolean isRaterElement(Element element) {
        return element instanceof RegularPoll && ((RegularPoll) element).getContentType().equals(ContentType.RATER);
    }

    public static boolean isRater2Element(Element element) {
        return element instanceof RegularPoll && ((RegularPoll) element).getContentType().equals(ContentType.RATER_2);
    }

    public static boolean isSwiperElement(Element element) {
        return element instanceof RegularPoll && ((RegularPoll) element).getContentType().equals(ContentType.SWIPER);
    }

    /**
     * Auditions are a Prediction, while the semi variant below is a RegularPoll.
     */
    public static boolean isSixthSenseAuditionsElement(Element element) {
        return element instanceof Prediction && ((Prediction) element).getContentType().equals(ContentType.SIXTH_SENSE_AUDITIONS);
    }

    public static boolean isSixthSenseSemiElement(Element element) {
        return element instanceof RegularPoll && ((RegularPoll) element).getContentType().equals(ContentType.SIXTH_SENSE_SEMI);
    }

    public static boolean isSwingometerElement(Element element) {
        return element instanceof RegularPoll && ((RegularPoll) element).getContentType().equals(ContentType.SWINGOMETER);
    }

    public static boolean isRankingPollElement(Element element) {
        return element instanceof RegularPoll && ((RegularPoll) element).getContentType().equals(ContentType.RANKING_POLL);
    }

    public static boolean isMPUElement(Element element) {
        return element instanceof Data && "mpu".equals(((Data) element).getContentType());
    }

    public static boolean isSSTOElement(Element element) {
        return element instanceof Data  && ((Data) element).getContentType().equals(ContentType.SSTO);
    }

    /**
     * The cast is sound because isSSTOElement has already confirmed Data; it additionally needs
     * custom field "type" equal to "promo".
     */
    public static boolean isSSTOPromoElement(Element element) {
        return isSSTOElement(element) && ((Data) element).getCustomFields().has("type") && ((Data) element).getCustomFields().get("type").getAsString().equals("promo");
    }

    public static boolean isPromoElement(Element element) {
        return element instanceof Data && "promo".equals(((Data) element).getContentType());
    }

    public static boolean isPromoTileElement(Element element) {
        return element instanceof Data && "promo_tile".equals(((Data) element).getContentType());
    }

    /**
     * GTL elements are Data elements with the web_view content type.
     */
    public static boolean isGTLElement(Element element) {
        return element instanceof Data && "web_view".equals(((Data) element).getContentType());
    }

    public static boolean isEmoteAlongElement(Element element) {
        return element instanceof RegularPoll && ((RegularPoll) element).getContentType().equals(ContentType.EMOTE_A_LONG);
    }

    public static class Parser {

        /**
         * Returns "" for non-poll elements or when the question object lacks the key.
         */
        private static String getQuestionField(Element element, String key) {
            return element instanceof BasePoll && ((BasePoll) element).getQuestion().getAsJsonObject().has(key) ? ((BasePoll) element).getQuestion().getAsJsonObject().get(key).getAsString() : "";
        }

        /**
         * Returns "" when the element is null or the key is missing. The element is cast to Frame,
         * so it must be one.
         */
        private static String getCustomField(Element element, String key) {
            return element != null && ((Frame) element).getCustomFields().has(key) ? ((Frame) element).getCustomFields().get(key).getAsString() : "";
        }

        public static String getQuestionImageUrl(Element question) {
            return UrlTools.fixUrl(getQuestionField(question, "url"));
        }

        public static String getQuestionImageText(Element question) {
            return getQuestionField(question, "text");
        }

        public static String getDataVideoUrl(Element frame) {
            return getCustomField(frame, "video_url");
        }

        public static boolean getDataVideoNoads(Element frame) {
            // Only the exact text "true" counts; "TRUE" or a missing field ("") gives false.
            return String.valueOf(true).equals(getCustomField(frame, "noads"));
        }

        public static boolean getDataVideo360(Element frame) {
            return String.valueOf(true).equals(getCustomField(frame, "360_video"));
        }

        public static String getDataTitleText(Element frame) {
            return getCustomField(frame, "title_text");
        }

        public static String getDataTitleImage(Element frame) {
            return UrlTools.fixUrl(getCustomField(frame, "title_image"));
        }

        public static String getDataDeepLink(Element frame) {
            return getCustomField(frame, "deep_link");
        }

        public static String getDataCategory(Element frame) {
            return getCustomField(frame, "category");
        }

        public static String getDataAvailableAt(Element frame) {
            return getCustomField(frame, "available_at");
        }

        /**
         * Takes the last underscore-separated segment, e.g. "set_3" gives 3 and "3" gives 3. A
         * non-integer segment or missing field gives -1. The length check matters because
         * "_".split("_") returns an empty array.
         */
        public static int getReactionsSet(Element frame) {
            String id = getCustomField(frame, "reactions_set");

            if (!TextUtils.isEmpty(id)){
                String ids[] = id.split("_");
                if (ids.length>0){
                    String val = ids[ids.length-1];
                    if (DigitTools.isInteger(val)){
                        return Integer.valueOf(val);
                    }
                }
            }

            return -1;
        }

        public static String getShortTitle(Element frame) {
            return getCustomField(frame, "short_title_text");
        }

        public static String getQuestionShortTitle(Element element) {
            return getQuestionField(element, "short_title_text");
        }

        public static String getDataWebUrl(Element frame) {
            return getCustomField(frame, "web_url");
        }

        public static boolean getDataAdvertorial(Element frame) {
            return String.valueOf(true).equals(getCustomField(frame, "advertorial"));
        }

        public static String getVideoWarningTitle(Element frame) {
            return getCustomField(frame, "guidance_warning");
        }

        public static boolean getVideoAutoplay(Element frame) {
            return String.valueOf(true).equals(getCustomField(frame, "autoplay"));
        }

        /**
         * MPU and SSTO names both come from the same "name" field.
         */
        public static String getMPUName(Element frame) {
            return getCustomField(frame, "name");
        }

        public static String getSSTOName(Element frame) {
            return getCustomField(frame, "name");
        }

        public static String getMPUImageUrl(Element frame) {
            return UrlTools.fixUrl(getCustomField(frame, "title_image"));
        }

        public static String getSSTOImageUrl(Element frame) {
            return UrlTools.fixUrl(getCustomField(frame, "title_image"));
        }

        public static String getPromoTileImageUrl(Element frame) {
            return UrlTools.fixUrl(getCustomField(frame, "title_image"));
        }

        public static String getPromoTileUrl(Element frame) {
            return getCustomField(frame, "uri");
        }

        public static String getPromoTileLabel(Element frame) {
            return getCustomField(frame, "label");
        }

        public static String getMPUClickUrl(Element frame) {
            return getCustomField(frame, "click_url");
        }

        public static String getMPUClickTarget(Element frame) {
            // An empty or missing click_target falls back to "external".
            String val = getCustomField(frame, "click_target");
            return TextUtils.isEmpty(val)?"external":val;
        }

        public static String getMPUTrackingUrl(Element frame) {
            return getCustomField(frame, "tracking_url");
        }
        
        public static String getSSTOUrl(Element frame) {
            return getCustomField(frame, "url");
        }

        public static String getGTLUrl(Element frame) {
            return getCustomField(frame, "url");
        }

        public static String getChromelessUrl(Element frame) {
            return getCustomField(frame, "chromeless_url");
        }

        /**
         * Casts to Data; returns a new empty array when there is no "images" field.
         */
        public static JsonArray getDataPics(Element frame) {
            return ((Data) frame).getCustomFields().has("images") ? ((Data) frame).getCustomFields().get("images").getAsJsonArray() : new JsonArray();
        }

        public static String getBannerAdTitle(Element element) {
            return getCustomField(element, "banner_title");
        }

        public static String getSwiperAdTitle(Element element) {
            return getCustomField(element, "advert_title");
        }


        /**
         * Accepts a bare id or a link. It keeps the last "/" segment, strips every 'L' or 'l' and
         * drops any query, e.g. ".../status/123?s=20" gives 123 and "123L" gives 123. A missing or
         * unparsable field returns 1.
         */
        public static long getTwitterId(Element frame) {
            long res = 1;
            try {
                String id = ((Data) frame).getCustomFields().get("tweet_id").getAsString();
                String chunks[] = id.split("/");
                id = chunks[chunks.length - 1].replace("L", "").replace("l", "").split("\\?")[0];
                res = Long.valueOf(id);
            } catch (Exception ignored) {
            }
            return res;
        }

        public static String getInstagramStatusUrl(Element frame) {
            return getCustomField(frame, "status_link");
        }

        public static String getInstagramVideoUrl(Element frame) {
            return getCustomField(frame, "video_url");
        }

        public static String getInstagramTagline(Element frame) {
            return getCustomField(frame, "tagline");
        }

        public static boolean isSecret(Element element) {
            return String.valueOf(true).equals(getCustomField(element, "secret_mode"));
        }
    }
}
