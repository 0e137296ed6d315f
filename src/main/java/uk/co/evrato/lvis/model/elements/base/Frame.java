/*
 * Adds a type, a content type, a duration, a fixed-duration flag and per-language custom fields to
 * an element. update takes over only the duration and the custom fields from a newer frame.
 */
package uk.co.evrato.lvis.model.elements.base;

import com.google.gson.JsonObject;

import uk.co.evrato.lvis.core.LViS;

public abstract class Frame extends Element{
    protected String type;
    protected String content_type;
    protected int duration;
    protected boolean fixed;
    protected JsonObject custom_fields;

    public String getType() {
        return type;
    }

    public String getContentType() {
        return content_type;
    }

    public JsonObject getCustomFields() {
        String lang;
        if (LViS.getInstance().getProject() != null) {
            lang = LViS.getInstance().getProject().getCurrentLanguage();
        }else{
            lang = "all";
        }
        // With lang "en" and fields {"en":{...}}, the inner object is returned; a language with no
        // key returns the whole object.
        return custom_fields.has(lang) ? custom_fields.get(lang).getAsJsonObject() : custom_fields;
    }

    public int getDuration() {
        return duration;
    }

    public boolean hasFixedDuration() {
        return fixed;
    }

    @Override
    public void update(Element element) {
        super.update(element);
        duration = ((Frame) element).duration;
        custom_fields = ((Frame) element).custom_fields;
    }
}
