/*
 * Holds a project's settings JSON in static state and serves typed lookups from it for the current
 * locale. init stores the body, builds the locale list from the top-level entries that carry a
 * racecourse_name, and clears the cached contestants and reaction sets; setLocale clears the same
 * caches. Every getter reads through getSettings, which picks the object under the current
 * locale's code ("all" until another locale is set), or an empty object before init, so missing
 * keys come back as empty strings, false, empty lists or nulls. Menus are parsed with Gson, and
 * their flat numbered keys such as tab_2_caption are then rebuilt into nested item lists. The
 * locale lookups iterate the list that init builds, so init must run before them.
 */
package co.evrato.mercury.lvisbindings;

import co.evrato.mercury.MLog;
import co.evrato.mercury.tools.UrlTools;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import uk.co.evrato.enmasse.core.Enmasse;
import uk.co.evrato.lvis.model.elements.Data;
import uk.co.evrato.lvis.model.elements.base.Element;

/**
 * Handy class to load locally LVIS settings most important properties.
 *
 * Usage: Remember to initialize first the settings with {@link #init(JsonObject)}
 * and then you'll be able to use the public methods.
 *
 * See {@link KEY} for a list of all the keys available so far
 * So far it doesn't support better structured keys such "promo/category/hero"
 */
public class AppSettings {

    /**
     * Key names passed to getString, getBoolean and the other getters; each constant's value is
     * the literal key inside the locale's settings object. Some values differ from the constant
     * names, for example VOTING_CLOSED_TITLE reads "ad_voting_closed_title" and REGISTRATION_URL
     * reads "url_vote_registration_welcome_title", so look up the string value when matching
     * against the JSON.
     */
    public static class KEY {
        // We always use underscore for readability

        // Remember to put all the complex keys at the end,
        // so they are more readable down there
        public static final String
                TEXT_SWING = "text_swing",
                TEXT_SWIPE = "text_swipe",
                TEXT_POLL = "text_poll",
                TEXT_RATER = "text_rater",
                TEXT_PREDICTION = "text_prediction",
                TEXT_QUIZ = "text_quiz",
                TEXT_PROFILE = "text_profile",
                TEXT_VIDEO = "text_video",
                TEXT_VIDEO_360 = "text_video_360",
                TEXT_ARTICLE = "text_article",
                TEXT_GALLERY = "text_gallery",
                TEXT_AUDITION_GAME = "text_audition_game",
                TEXT_RANKING_POLL = "text_ranking_poll",

        GA_ID = "ga_id_android",

                S3_BUCKET = "s3_bucket",
                S3_KEY_PREFIX = "s3_key_prefix",
                S3_URL_PREFIX = "s3_url_prefix",
                SNS_ANDROID_APPLICATION_ARN = "sns_android_application_arn",
                SNS_ANDROID_TOPIC_ARN = "sns_android_topic_arn",

                DEFAULT_SHARE_URL = "default_share_url",
                CREATE_ACCOUNT_URL = "create_account_url",
                DEFAULT_CONTESTANT_ICON = "default_contestant_icon",
                DEFAULT_CONTESTANT_GRID_LABEL = "default_contestant_grid_label",
                DEFAULT_CONTESTANT_FILTER_LABEL = "default_contestant_filter_label",
                CONTESTANT_FILTER_SHOWN = "contestant_filter_shown",
                CONTESTANT_ALL_TITLE = "contestant_all_title",
                CONTESTANT_FILTERED_TITLE = "contestant_filtered_title",
                CONTESTANT_FILTERED_TAG = "contestant_filtered_tag",
                COUNTDOWN_CLICK_TARGET = "countdown_click_target",
                COUNTDOWN_CLICK_THROUGH = "countdown_clickthrough",

        ANDROID_MIN_VERSION = "android_min_version",
                ANDROID_RECOMMENDED_VERSION = "android_recommended_version",

        AWS_REGION = "aws_region",
                AWS_ACCESS_KEY_ID = "aws_access_key_id",
                AWS_SECRET_ACCESS_KEY = "aws_secret_access_key",

                VOTE_RECONNECTION_ATTEMPTS_MAXIMUM = "reconnection_attempts_maximum",
                VOTE_SESSION_TIME_TO_CONSIDER_INVALID = "session_time_to_consider_invalid",
                VOTE_USE_WSS_PROTOCOL = "use_wss_protocol",

        GRID_BACKGROUND_IMAGE = "grid_background_image",
                GRID_TABLET_BACKGROUND_IMAGE = "tablet_grid_right_columt_background_image",

        CONTACT_SUPPORT_URL = "contact_support_url",

        ERROR_NOT_SUPPORTED_OS_VERSION = "error_not_supported_os_version",


        COUNTDOWN_MOBILE_IMAGE = "countdown_mobile_image",
                COUNTDOWN_TABLET_IMAGE = "countdown_tablet_image",
                COUNTDOWN_TITLE = "countdown_title",
                SSTO_COUNTDOWN_TEXT = "ssto_countdown_text",
                SSTO_CLOSE_BUTTON_IMAGE = "ssto_close_button_image",

        NO_TX_MOBILE_IMG = "no_tx_mobile_img",
                NO_TX_TABLET_IMG = "no_tx_tablet_img",
                NO_TX_TITLE = "no_tx_title",
                NO_TX_SUBTITLE = "no_tx_subtitle",

        COUNTDOWN_ZERO_MOBILE_IMG = "countdown_zero_mobile_img",
                COUNTDOWN_ZERO_TABLET_IMG = "countdown_zero_tablet_img",
                COUNTDOWN_ZERO_TITLE = "countdown_zero_title",
                COUNTDOWN_ZERO_SUBTITLE = "countdown_zero_subtitle",


        // [START] contact confirmation
        PROFILE_LOGOUT_CONFIRMATION_TITLE = "profile_logout_confirmation_title",
                PROFILE_LOGOUT_CONFIRMATION_COPY = "profile_logout_confirmation_copy",
                PROFILE_NOT_YOU_CONFIRMATION_TITLE = "profile_not_you_confirmation_title",
                PROFILE_NOT_YOU_CONFIRMATION_COPY = "profile_not_you_confirmation_copy",
                LOGIN_WRONG_USER_CONFIRMATION_TITLE = "login_wrong_user_confirmation_title",
                LOGIN_WRONG_USER_CONFIRMATION_COPY = "login_wrong_user_confirmation_copy",
        // [END] contact confirmation


        // [START] shop settings
        SHOP_BUY_BUTTON = "shop_buy_button",
                SHOP_CHECKOUT_BUTTON = "shop_checkout_button",
                SHOP_TERMS_CONDITIONS_URL = "shop_terms_conditions_url",
                SHOP_INTRO_TEXT = "shop_intro_text",
                SHOP_SHIPPING_CAPTION = "shop_shipping_caption",
                SHOP_DELIVERY_INFO_URL = "shop_delivery_info_url",
                SHOP_DELIVERY_INFO_CAPTION = "shop_delivery_info_caption",
                SHOP_SIZE_GUIDE_URL = "shop_size_guide_url",
                SHOP_SIZE_GUIDE_CAPTION = "shop_size_guide_caption",
                SHOP_COUNTDOWN_COPY = "shop_countdown_copy",
                SHOP_GA_ANDROID = "shop_ga_android",
                SHOP_SIZE_POPUP_TITLE = "shop_size_popup_title",
                SHOP_PERSONALISE_POPUP_TITLE = "shop_personalise_popup_title",
                SHOP_PERSONALISE_POPUP_BODY = "shop_personalise_popup_body",
                SHOP_PERSONALISE_POPUP_BUTTON = "shop_personalise_popup_button",
                SHOP_PERSONALISE_POPUP_ERROR = "shop_personalise_popup_error",
                SHOP_PRODUCT_INFO_CAPTION = "shop_product_info_caption",
                SHOP_SHIPPING_COST = "shop_shipping_cost",
                SHOP_SHIPPING_METHOD = "shop_shipping_method",
        // [END] shop settings

        ERROR_TITLE_LOADING_PRODUCTS_LIST_FAILED = "error_title_loading_products_list_failed",
                ERROR_MESSAGE_LOADING_PRODUCTS_LIST_FAILED = "error_message_loading_products_list_failed",
                ERROR_TITLE_CHECKOUT_START_FAILED = "error_title_checkout_start_failed",
                ERROR_MESSAGE_CHECKOUT_START_FAILED = "error_message_checkout_start_failed",

                VOTING_CLOSED_TITLE = "ad_voting_closed_title",
                VOTING_CLOSED_TEXT = "ad_voting_closed_text",
                VOTING_THANKS_TITLE_TEXT = "voting_thanks_title_text",
                VOTING_THANKS_SUBTITLE_TEXT = "voting_thanks_subtitle_text",
                VOTING_REGISTER_TITLE_TEXT = "android_register_to_vote_title_text",
                VOTING_REGISTER_SUBTITLE_TEXT = "android_register_to_vote_description_text",

                PLAY_ALONG_ENDS_TITLE = "text_episode_end_popup_title",
                PLAY_ALONG_TEXT1 = "text_episode_end_popup_description_1",
                PLAY_ALONG_TEXT2 = "text_episode_end_popup_description_2",
                REGISTRATION_URL = "url_vote_registration_welcome_title",

                SELFIE_FILTERS_HINT_TEXT = "selfie_filters_hint_text",
                SELFIE_FILTERS_SAVE_LABEL_TEXT = "selfie_filters_save_label_text",
                SELFIE_FILTERS_SHARE_LABEL_TEXT = "selfie_filters_share_label_text",
                SELFIE_FILTERS_SHARE_TEMPLATE = "selfie_filters_share_text",
                SHARE_TEXT_TEMPLATE = "share_text",

                UPDATE_REACTIONS_FREQUENCY = "update_reactions_frequency",

                MIN_VERSION_UPGRADE_CTA = "min_version_upgrade_cta",
                RECOMMENDED_VERSION_UPGRADE_CTA = "recommended_version_upgrade_cta",

                LOGIN_HEADER_TEXT = "login_header_text",
                LOGIN_ERROR_TITLE = "login_error_title",
                LOGIN_ERROR_DEFAULT_TEXT = "login_error_default_text",
                LOGIN_ERROR_WRONG_PASSWORD_TEXT = "login_error_wrong_password_text",
                LOGIN_FORGOTTEN_PASSWORD_URL = "login_forgotten_password_url",
                LOGIN_HELP_COPY = "login_help_copy",
                LOGIN_SUCCESS_PROMPT_TITLE = "login_success_prompt_title",
                LOGIN_SUCCESS_PROMPT_COPY = "login_success_prompt_copy",

                LOGOUT_ERROR_TITLE = "logout_error_title",
                LOGOUT_ERROR_DEFAULT_TEXT = "logout_error_default_text",


                ON_UNAUTHENTICATED_SHARE_ATTEMPT_PROMPT_TITLE = "on_unauthenticated_share_attempt_prompt_title",
                ON_UNAUTHENTICATED_SHARE_ATTEMPT_PROMPT_COPY = "on_unauthenticated_share_attempt_prompt_copy",

                LOGIN_SHARE_TICKET_HEADER_TEXT = "login_share_ticket_header_text",

                TERMS_AND_CONDITIONS_TEXT = "terms_and_conditions_text",
                TERMS_AND_CONDITIONS_URL = "terms_and_conditions_url",
                OPT_MARKETING_MATERIALS_TEXT = "opt_marketing_materials_text",

                 CONTENT_TRACKER_URL = "content_tracker_url",

                 USER_AGENT_FOR_WEB_VIEWS = "user_agent_for_webviews",


        REPORT_A_PROBLEM_TITLE = "report_a_problem_title",
                REPORT_A_PROBLEM_SUBTITLE = "report_a_problem_subtitle",
                REPORT_A_PROBLEM_PHONE = "report_a_problem_phone",
                REPORT_A_PROBLEM_EMAIL = "report_a_problem_email",
                REPORT_A_PROBLEM_QUESTION = "report_a_problem_question",
                REPORT_A_PROBLEM_BUTTON = "report_a_problem_button",
                REPORT_A_PROBLEM_NAME = "report_a_problem_name",
                REPORT_A_PROBLEM_SUBMIT = "report_a_problem_submit",
                REPORT_A_PROBLEM_ERROR_TITLE = "report_a_problem_error_title",
                REPORT_A_PROBLEM_ERROR_BODY = "report_a_problem_error_body",
                REPORT_A_PROBLEM_ERROR_BUTTON = "report_a_problem_error_button",

                DEFAULT_RACECOURSE = "default_racecourse",
                RACECARD_BASE_URL = "racecard_base_url",
                AV_BASE_URL = "av_base_url",

                AD_VOTING_THANKS_BANNER_PHONE = "ad_voting_thanks_banner_phone",
                AD_VOTING_THANKS_BANNER_TABLET = "ad_voting_thanks_banner_tablet",
                AD_VOTING_THANKS_TARGET = "ad_voting_thanks_target",
                AD_VOTING_THANKS_CLICK = "ad_voting_thanks_click",
                AD_VOTING_THANKS_BANNER_TYPE = "ad_voting_thanks_banner_type",

                AD_VOTING_UNLOCK_BANNER_PHONE = "ad_voting_unlock_banner_phone",
                AD_VOTING_UNLOCK_BANNER_TABLET = "ad_voting_unlock_banner_tablet",
                AD_VOTING_UNLOCK_TARGET = "ad_voting_unlock_target",
                AD_VOTING_UNLOCK_CLICK = "ad_voting_unlock_click",
                AD_VOTING_UNLOCK_BANNER_TIMEOUT = "ad_voting_unlock_banner_timeout",
                AD_VOTING_UNLOCK_BANNER_TYPE = "ad_voting_unlock_banner_type",

                APP_HEADER_CLICK = "app_header_click",
                APP_HEADER_TARGET = "app_header_target",

        PROMO = "promo",

        XPLORE_MENU = "xplore_menu",

        MORE_MENU = "more_menu",

        TABS = "tabs",

        PLAN_ITEMS = "plan_items",

        AD_AMOBILE_PRESPONSOR = "ad_amobile_presponsor",
                AD_AMOBILE_PREROLL = "ad_amobile_preroll",
                AD_AMOBILE_POSTROLL = "ad_amobile_postroll",
                AD_AMOBILE_POSTSPONSOR = "ad_amobile_postsponsor",
                AD_ATABLET_PRESPONSOR = "ad_atablet_presponsor",
                AD_ATABLET_PREROLL = "ad_atablet_preroll",
                AD_ATABLET_POSTROLL = "ad_atablet_postroll",
                AD_ATABLET_POSTSPONSOR = "ad_atablet_postsponsor",

                AD_VOTING_LEADERBOARD_BANNER = "ad_voting_leaderboard_banner",
                AD_VOTING_LEADERBOARD_CLICK = "ad_voting_leaderboard_click",
                AD_VOTING_LEADERBOARD_TARGET = "ad_voting_leaderboard_target",
                AD_VOTING_MORE_WAYS_TO_VOTE_TEXT = "ad_voting_more_ways_to_vote_text",
                AD_VOTING_MORE_WAYS_TO_VOTE_URL = "ad_voting_more_ways_to_vote_url",
                AD_VOTING_CLOSED_MEDIUM_BANNER = "ad_voting_closed_medium_banner",
                AD_VOTING_CLOSED_MEDIUM_CLICK = "ad_voting_closed_medium_click",
                AD_VOTING_CLOSED_MEDIUM_TARGET = "ad_voting_closed_medium_target",
                AD_VOTING_POPUP_MEDIUM_BANNER = "ad_voting_popup_medium_banner",
                AD_VOTING_POPUP_MEDIUM_CLICK = "ad_voting_popup_medium_click",
                AD_VOTING_POPUP_MEDIUM_TARGET = "ad_voting_popup_medium_target",
                AD_VOTING_REGISTER_MEDIUM_BANNER = "ad_voting_register_medium_banner",
                AD_VOTING_REGISTER_MEDIUM_CLICK = "ad_voting_register_medium_click",
                AD_VOTING_REGISTER_MEDIUM_TARGET = "ad_voting_register_medium_target",
                AD_VOTING_THANKS_MEDIUM_BANNER = "ad_voting_thanks_medium_banner",
                AD_VOTING_THANKS_MEDIUM_CLICK = "ad_voting_thanks_medium_click",
                AD_VOTING_THANKS_MEDIUM_TARGET = "ad_voting_thanks_medium_target"
        ;
    }

    /**
     * Gson-mapped value type; the field names are the JSON keys it binds to.
     */
    public static class Promo {
        public String image;
        public String uri;
        public boolean hero;
    }

    /**
     * One entry of a "reactions_set_<n>" array; Gson fills the fields from keys of the same names,
     * including "selected_image".
     */
    public static class Reaction {
        public String name;
        public String image;
        public String selected_image;
    }

    /**
     * Gson-mapped menu entry used by both menus. webviewUrl binds from either "webviewUrl" or
     * "webview_url". In getMoreMenu the tabs list is always replaced with items rebuilt from flat
     * "tab_<n>_" keys, so a "tabs" array in the JSON does not survive.
     */
    public static class MenuItem {
        public String type;
        public String title;
        public String caption;
        public String uri;
        @SerializedName(value = "webviewUrl", alternate = {"webview_url"}) public String webviewUrl;
        public String target;
        public boolean secret;
        public List<MenuItem> tabs;
    }

    /**
     * Explore-menu entry; subItems is filled by getXploreMenu only for entries whose type is
     * "submenu", from the flat "sub_menu_tab_<n>_" keys of the same JSON object.
     */
    public static class XploreMenuItem extends MenuItem {
        public String image;
        public String content_type;
        public List<MenuItem> subItems;
    }

    /**
     * Built by hand in getContestants rather than by Gson; order drives the sort and
     * show_in_filter stays false unless the key is present.
     */
    public static class Contestant {
        public String name;
        public String image;
        public int order;
        public String tag;
        public String state;
        public boolean show_in_filter;
    }
    
    /**
     * Gson-mapped bottom tab; unlike MenuItem, webviewUrl here binds only from the exact key
     * "webviewUrl".
     */
    public static class Tab {
        public String type;
        public String caption;
        public String icon;
        public String selected_icon;
        public String uri;
        public String webviewUrl;
        public String baseUrl;
    }

    /**
     * Gson-mapped item of the "plan_items" array; url_or_uri is taken as the raw string from the
     * JSON.
     */
    public static class PlanItem {
        public String caption;
        public String icon;
        public String image;
        public String type;
        public String url_or_uri;
    }

    /**
     * useful util to know if AppSettings context has been initialized
     * @return true if not initialized, false if initialized
     */
    public static boolean isEmpty() {
        // Only a non-null init sets projectSettings, so this stays true until then; init(null)
        // leaves it unchanged.
        return projectSettings == null;
    }

    /**
     * Per-locale caches built lazily by getReactionSets and getContestants; init and setLocale set
     * both to null so the next access rebuilds them from the current locale's object.
     */
    private static List<List<Reaction>> reactionSets;
    /**
     * The whole settings body; each top-level entry is one locale's settings object keyed by its
     * code.
     */
    private static JsonObject projectSettings;
    private static List<Contestant> contestants;

    /**
     * A locale taken from a top-level settings entry: code is the entry's key, name its
     * racecourse_name, and the two ids are null when their keys are absent.
     */
    public static class Locale {
        public String code, name, pa_id, av_id;

        public Locale(String code, String name, String pa_id, String av_id) {
            this.code = code;
            this.name = name;
            this.pa_id = pa_id;
            this.av_id = av_id;
        }

        @Override
        public boolean equals(Object o) {
            // Equality uses only code and is case-sensitive, whereas getLocaleByCode ignores case.
            return code.equals(((Locale) o).code);
        }
    }

    /**
     * Null until the first non-null init; getLocaleByCode, getLocale and getDefaultLocale iterate
     * it.
     */
    private static List<Locale> locales;

    /**
     * The default code "all" means getSettings reads the body's "all" entry until setLocale picks
     * another locale, so the body needs an "all" object.
     */
    private static Locale currentLocale = new Locale("all", "all", null, null);


    /**
     * A null body is ignored, keeping any earlier settings, locales and caches. Otherwise the
     * caches are cleared so contestants and reactions built from an older body are not served for
     * the new one.
     */
    public static void init(JsonObject settingsBody) {
        if (settingsBody != null) {
            projectSettings = settingsBody;

            locales = parseLocales(projectSettings);

            contestants = null;
            reactionSets = null;
        }
    }

    // every top-level entry holding a "racecourse_name" describes a locale
    private static List<Locale> parseLocales(JsonObject json) {
        List<Locale> result = new ArrayList<>();

        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
            // getAsJsonObject is called on every top-level value, so each value must be a JSON
            // object; an object without "racecourse_name" is skipped rather than treated as a
            // locale. Locales come out in the body's entry order.
            if (entry.getValue().getAsJsonObject().has("racecourse_name")) {
                JsonObject locale = entry.getValue().getAsJsonObject();
                String name = locale.get("racecourse_name").getAsString();
                String paId = locale.has("racecourse_pa_id") ? locale.get("racecourse_pa_id").getAsString() : null;
                String avId = locale.has("racecourse_av_id") ? locale.get("racecourse_av_id").getAsString() : null;
                result.add(new Locale(entry.getKey(), name, paId, avId));
            }
        }

        return result;
    }

    public static List<Locale> getLocales() {
        return locales;
    }

    /**
     * The cached contestants and reaction sets are cleared, so they are rebuilt for the new
     * locale on next access.
     */
    public static void setLocale(Locale locale) {
        // No check is made that the locale's code exists in the body; getSettings later reads
        // projectSettings by this code.
        currentLocale = locale;
        contestants = null;
        reactionSets = null;
    }

    public static Locale getCurrentLocale() {
        return currentLocale;
    }

    /**
     * Reads "default_racecourse" from the current locale's settings and resolves it as a locale
     * code; an empty value, which is what getString returns for a missing key, yields null, as
     * does a code that matches no locale.
     */
    public static Locale getDefaultLocale() {
        String defaultLocale = getString(KEY.DEFAULT_RACECOURSE);
        return defaultLocale != null && !defaultLocale.isEmpty() ? getLocaleByCode(defaultLocale) : null;
    }

    /**
     * Matches code ignoring case, so "York" finds the locale keyed "york"; returns the first match
     * in locale order or null.
     */
    public static Locale getLocaleByCode(String code) {
        for(Locale locale : getLocales()) {
            if (locale.code.equalsIgnoreCase(code)) {
                return locale;
            }
        }

        return null;
    }

    /**
     * Unlike getLocaleByCode, this matches the racecourse_name exactly, with case, and not the
     * code.
     */
    public static Locale getLocale(String key) {
        for(Locale locale : getLocales()) {
            if (locale.name.equals(key)) {
                return locale;
            }
        }

        return null;
    }

    public static JsonObject getSettings() {
        // Each call reads the current locale's entry afresh from the body, so changes from init or
        // setLocale are seen at once. Before init it returns a new empty object, which makes every
        // has() check false.
        return projectSettings != null ? projectSettings.get(currentLocale.code).getAsJsonObject() : new JsonObject();
    }

    public static String getString(String key) {
        // A missing key yields "" rather than null, so callers test isEmpty(); a present key is
        // read with getAsString.
        return getSettings().has(key) ? getSettings().get(key).getAsString() : "";
    }

    public static boolean getBoolean(String key) {
        // A missing key yields false.
        return getSettings().has(key) ? getSettings().get(key).getAsBoolean() : false;
    }


    public static List<Tab> getTabs() {
        // Gson returns null when the "tabs" key is absent, so this list may be null rather than
        // empty.
        return  Enmasse.getGson().fromJson(getSettings().get(KEY.TABS), new TypeToken<List<Tab>>() {}.getType());
    }


    /**
     * Returns the "selfie_filters" array re-serialised as JSON text. A missing key makes
     * getAsJsonArray return null and toString throw, which the catch logs and turns into "".
     */
    public static String getSelfieFiltersData() {
        String result = "";

        try {
            JsonArray filters = getSettings().getAsJsonArray("selfie_filters");
            result = filters.toString();
        } catch (Exception ex) {
            MLog.d("getSelfieFiltersData", "Exception: " + ex.toString());
        }

        return result;
    }


    /**
     * Builds the list on first access after init or setLocale and then returns the same cached
     * list.
     */
    public static List<List<Reaction>> getReactionSets() {
        if (reactionSets == null) {
            reactionSets  = new ArrayList<>();
            int currentIdx = 1;
            // Reads "reactions_set_1", "reactions_set_2" and so on until the first missing number;
            // with sets 1, 2 and 4 present only two sets load, because the gap at 3 ends the loop.
            while (getSettings().has("reactions_set_" + currentIdx)) {
                List<Reaction> reactions = Enmasse.getGson().fromJson(getSettings().get("reactions_set_" + currentIdx), new TypeToken<List<Reaction>>() {}.getType());
                reactionSets.add(reactions);
                currentIdx++;
            }
        }

        return reactionSets;
    }


    /**
     * Returns an empty list when the key is absent.
     */
    public static List<XploreMenuItem> getXploreMenu() {
        List<XploreMenuItem> xploreMenu = new ArrayList<>();

        if (getSettings().has(KEY.XPLORE_MENU)) {
            JsonArray array = getSettings().get(KEY.XPLORE_MENU).getAsJsonArray();

            // Gson parses the array in order, so index tabIdx in this list and in the raw array
            // refer to the same entry; that lets each submenu be rebuilt from its own raw object.
            xploreMenu = Enmasse.getGson().fromJson(array, new TypeToken<ArrayList<XploreMenuItem>>() {}.getType());

            for (int tabIdx = 0; tabIdx < xploreMenu.size(); tabIdx++) {
                // Only entries typed "submenu" get subItems; other entries keep the null subItems
                // left by Gson.
                if ("submenu".equals(xploreMenu.get(tabIdx).type)) {
                    xploreMenu.get(tabIdx).subItems = buildSubMenuItems(array.get(tabIdx).getAsJsonObject());
                }
            }
        }

        return xploreMenu;
    }


    // keys look like "sub_menu_tab_<n>_<field>"; the highest n sets the item count
    private static List<MenuItem> buildSubMenuItems(JsonObject json) {
        // Counting from zero means that with no "sub_menu_" keys the loop below never runs and the
        // method returns null, not an empty list.
        int numItems = 0;
        List<MenuItem> items = null;

        for (Map.Entry<String, JsonElement> item : json.entrySet()) {
            if (item.getKey().startsWith("sub_menu_")) {
                String[] parts = item.getKey().split("_");
                // For example, "sub_menu_tab_3_type" splits into [sub, menu, tab, 3, type], so
                // parts[3] is "3". A non-numeric fourth segment throws NumberFormatException out
                // of getXploreMenu. The count is the highest index, whatever the keys' order.
                numItems = Math.max(numItems, Integer.valueOf(parts[3]));
            }
        }

        // Items are built for every index from 1 to the highest one found, so a gap such as tabs 1
        // and 3 without 2 makes buildSubMenuItem look up missing tab 2 keys.
        for (int count = 1; count <= numItems; count += 1) {
            if (items == null) {
                items = new ArrayList<>();
            }

            items.add(buildSubMenuItem(json,  count));
        }

        return items;
    }

    /**
     * The type, uri and caption keys are required: a missing one makes json.get return null and
     * the call throw, and nothing here catches it, so the failure leaves getXploreMenu. Only
     * target is optional.
     */
    private static MenuItem buildSubMenuItem(JsonObject json, int idx) {
        MenuItem item = new MenuItem();
        item.type = json.get(String.format("sub_menu_tab_%d_type", idx)).getAsString();
        item.uri = json.get(String.format("sub_menu_tab_%d_uri", idx)).getAsString();
        item.caption = json.get(String.format("sub_menu_tab_%d_caption", idx)).getAsString();

        if (json.has(String.format("sub_menu_tab_%d_target", idx))) {
            item.target = json.get(String.format("sub_menu_tab_%d_target", idx)).getAsString();
        }

        return item;
    }

    /**
     * Returns an empty list when the key is absent.
     */
    public static List<MenuItem> getMoreMenu() {
        List<MenuItem> moreMenu = new ArrayList<>();

        if (getSettings().has(KEY.MORE_MENU)) {
            JsonArray array = getSettings().get(KEY.MORE_MENU).getAsJsonArray();

            moreMenu = Enmasse.getGson().fromJson(array, new TypeToken<ArrayList<MenuItem>>() {}.getType());

            for (int tabIdx = 0; tabIdx < moreMenu.size(); tabIdx++) {
                // Every item, whatever its type, has its tabs rebuilt from the raw object at the
                // same index, overwriting anything Gson set; items without "tab_" keys end up with
                // null tabs.
                moreMenu.get(tabIdx).tabs = buildTabMenuItems(array.get(tabIdx).getAsJsonObject());
            }
        }

        return moreMenu;
    }


    // keys look like "tab_<n>_<field>"; the highest n sets the item count
    private static List<MenuItem> buildTabMenuItems(JsonObject json) {
        // Starting at zero means an object without "tab_" keys returns null instead of an empty
        // list.
        int numItems = 0;
        List<MenuItem> items = null;

        for (Map.Entry<String, JsonElement> item : json.entrySet()) {
            if (item.getKey().startsWith("tab_")) {
                // For example, "tab_2_caption" splits into [tab, 2, caption], so parts[1] is "2";
                // a key like "tab_x_type" throws NumberFormatException, which leaves getMoreMenu
                // uncaught.
                String[] parts = item.getKey().split("_");
                numItems = Math.max(numItems, Integer.valueOf(parts[1]));
            }
        }

        // Builds one item per index from 1 to the highest index seen, whatever order the keys came
        // in.
        for (int count = 1; count <= numItems; count += 1) {
                if (items == null) {
                    items = new ArrayList<>();
                }

                items.add(buildTabMenuItem(json, count));
        }

        return items;
    }

    /**
     * Failures are caught here, so a missing type or caption yields a partly filled item instead
     * of an exception; fields read before the failure keep their values, and the item is still
     * added to the list.
     */
    private static MenuItem buildTabMenuItem(JsonObject json, int idx) {
        MenuItem item = new MenuItem();

        try {
            item.type = json.get(String.format("tab_%d_type", idx)).getAsString();

            String uriKey = String.format("tab_%d_uri", idx);
            if (json.has(uriKey)) {
                item.uri = json.get(uriKey).getAsString();
            }

            item.caption = json.get(String.format("tab_%d_caption", idx)).getAsString();

            // The "tab_<n>_url" key fills webviewUrl; uri and url are both optional.
            if (json.has(String.format("tab_%d_url", idx))) {
                item.webviewUrl = json.get(String.format("tab_%d_url", idx)).getAsString();
            }
        } catch (Exception ex) {
            MLog.d("getMenuItemTab", "exception: " + ex.toString());
        }

        return item;
    }

    public static Promo getPromo() {
        return null;
    }

    public static int getNumberOfInteractionsToGetStars(int numStars) {
        // The "#" is replaced by the star count, so 2 stars reads
        // "stars_number_of_interactions_2_star".
        String key = "stars_number_of_interactions_#_star".replace("#", String.valueOf(numStars));

        try {
            return getSettings().get(key).getAsInt();
        } catch (Exception ex) {
            ex.printStackTrace();
            // A missing key makes get return null and getAsInt throw, which selects this default:
            // 1 star gives 5, 2 stars give 15, 3 stars give 25, adding 10 per star.
            return 5 + ((numStars - 1) * 10);
        }
    }

    public static String getStarsResultTitle(int numStars) {
        // For 3 stars the key is "stars_result_title_3_star"; a missing key throws inside the try
        // and returns the fixed title.
        String key = "stars_result_title_X_star".replace("X", String.valueOf(numStars));

        try {
            return getSettings().get(key).getAsString();
        } catch (Exception ex) {
            ex.printStackTrace();
            return "Well done!";
        }
    }

    public static String getStarsResultBody(int numStars) {
        // Same lookup pattern as the title, with "stars_result_body_X_star" and a fixed fallback
        // body.
        String key = "stars_result_body_X_star".replace("X", String.valueOf(numStars));

        try {
            return getSettings().get(key).getAsString();
        } catch (Exception ex) {
            ex.printStackTrace();
            return "You completed this Play-Along episode";
        }
    }

    /**
     * Built once per locale and cached until init or setLocale clears it, so later calls return
     * the same sorted list.
     */
    public static List<Contestant> getContestants() {
        if (contestants == null) {
            contestants = new ArrayList<>();
            try {
                JsonArray array = getSettings().get("contestants").getAsJsonArray();
                for (int i = 0; i < array.size(); i++) {
                    // Each element is parsed on its own, so one contestant missing name, image,
                    // tag, state or order is skipped while the others load.
                    try {
                        JsonObject o = array.get(i).getAsJsonObject();
                        Contestant contestant = new Contestant();
                        contestant.name = o.get("name").getAsString();
                        contestant.image = UrlTools.fixUrl(o.get("image").getAsString());
                        contestant.tag = o.get("tag").getAsString();
                        contestant.state = o.get("state").getAsString();
                        contestant.order = o.get("order").getAsInt();
                        
                        // show_in_filter is the only optional key; without it the contestant keeps
                        // the default false.
                        if (o.has("show_in_filter")) {
                            contestant.show_in_filter = o.get("show_in_filter").getAsBoolean();
                        }

                        contestants.add(contestant);

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                // Sorts ascending by order; Collections.sort is stable, so contestants with equal
                // order keep their array order.
                Collections.sort(contestants, new Comparator<Contestant>() {
                    @Override
                    public int compare(Contestant c1, Contestant c2) {
                        return c1.order - c2.order;
                    }
                });
            } catch (Exception ex) {
                // A missing or non-array "contestants" key lands here, leaving the cached list
                // empty.
                ex.printStackTrace();
            }
        }
        return contestants;
    }

    /**
     * Searches the order-sorted list and returns the first contestant whose tag matches ignoring
     * case, or null.
     */
    public static Contestant getContestantByTag(String tag) {
        if (tag == null) {
            return null;
        }

        for (Contestant contestant : getContestants()) {
            if(tag.equalsIgnoreCase(contestant.tag)) {
                return contestant;
            }
        }

        return null;
    }

    /**
     * Only Data elements carry tags; any other element, or one without a "tags" array, yields an
     * empty list.
     */
    public static List<String> getElementTags(Element element) {
        ArrayList<String> result = new ArrayList<>();

        if (element instanceof Data) {
            JsonObject customFields = ((Data) element).getCustomFields();

            if (customFields != null && customFields.has("tags")) {
                JsonArray tags = customFields.get("tags").getAsJsonArray();
                for (int i = 0; i < tags.size(); i++) {
                    // Each tags entry must be a JSON object; objects without a "tag" key are
                    // skipped.
                    JsonObject tagObject = (JsonObject) tags.get(i);
                    if (tagObject.has("tag")) {
                        result.add(tagObject.get("tag").getAsString());
                    }
                }
            }
        }

        return result;
    }

    public static List<PlanItem> getPlanItems() {
        // The literal "plan_items" is the same key as KEY.PLAN_ITEMS; when it is absent an empty
        // list is returned instead of null.
        if (getSettings().has("plan_items")) {
            JsonArray items = getSettings().get(KEY.PLAN_ITEMS).getAsJsonArray();
            return Enmasse.getGson().fromJson(items, new TypeToken<ArrayList<PlanItem>>() {}.getType());

        }

        return new ArrayList<>();
    }

}
