/*
 * Holds one poll's settings, timing and results. Most fields are only read through getters; only
 * the results, the per-source results and the correct option have setters. Question and options
 * are JSON objects keyed by language, and each read picks the entry for the project's current
 * language.
 */
package uk.co.evrato.lvis.model.elements.internal;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import uk.co.evrato.lvis.core.LViS;

public class PollData {

    private long id;

    private String frame_type;

    private String state;

    private boolean requires_validated_user;

    private String reveal_results_mode;

    private long start_at;

    private long stop_at;

    private long reveal_answer_at;

    private String param;

    /**
     * Stored 1-based; getCorrectOption converts it to a 0-based index.
     */
    private int correct_option;

    private JsonArray results;

    private JsonArray results_per_source;

    private int min_options_per_vote;

    private int max_options_per_vote;

    private int max_votes_per_user;

    private int fade;

    /**
     * Maps a language key to that language's question; getQuestion also looks up the key "all".
     */
    public JsonObject question;

    /**
     * Maps a language key to that language's options, read through getOptions.
     */
    public JsonObject options;

    public void setResults(JsonArray results) {
        this.results = results;
    }

    public void setResultsPerSource(JsonArray results_per_source) {
        this.results_per_source = results_per_source;
    }

    public void setCorrectOption(int correctOption) {
        this.correct_option = correctOption;
    }

    public String getFrameType() {
        return frame_type;
    }

    public long getId() {
        return id;
    }

    public String getState() {
        return state;
    }

    public boolean isRequiresValidatedUser() {
        return requires_validated_user;
    }

    public String getRevealResultsMode() {
        return reveal_results_mode;
    }

    public long getStartAt() {
        return start_at;
    }

    public long getStopAt() {
        return stop_at;
    }

    public String getParam() {
        return param;
    }

    public int getCorrectOption() {
        // A stored value of 3 returns index 2. A stored 0 (never set) returns -1.
        return correct_option - 1; // From 1 based to 0 based options
    }

    public long getRevealAnswerAt() {
        return reveal_answer_at;
    }

    public JsonArray getResults() {
        return results;
    }

    public JsonArray getResultsPerSource() {
        return results_per_source;
    }

    public JsonElement getQuestion() {
        // Used as the lookup key when reading the current language throws, so a question stored
        // under "all" is still found.
        String language = "all";
        try {
            language = LViS.getInstance().getProject().getCurrentLanguage();
        }
        catch (Exception ex) {
            // Nothing to be done
        }

        // JsonObject.get returns null when no entry exists for the language.
        return question.get(language);
    }

    public JsonElement getOptions() {
        // Unlike getQuestion, there is no fallback key, so a failure reading the current language
        // propagates to the caller.
        String language = LViS.getInstance().getProject().getCurrentLanguage();

        return options.get(language);
    }

    public int getMinOptionsPerVote() {
        return min_options_per_vote;
    }

    public int getMaxOptionsPerVote() {
        return max_options_per_vote;
    }

    public int getMaxVotesPerUser() {
        return max_votes_per_user;
    }

    public int getFade() {
        return fade;
    }
}
