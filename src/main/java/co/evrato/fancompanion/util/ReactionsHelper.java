/*
 * Renders a row of reaction emojis for a grid cell and keeps their counts and highlight in step
 * with the user's choice. renderReactions pairs each LinearLayout child of the container with the
 * next reaction in the cell's set. It loads each image, sets alpha and text colour from the cell's
 * current reaction, and attaches a tap listener. A tap calls renderUserReaction to adjust the
 * visuals and counts locally, then hands the change to the cell and refreshes the fragment. Counts
 * come from setReactionCounts, using either the JSON passed in or, for a detail view given none,
 * an asynchronous fetch. A reaction index of -1 means no reaction is selected.
 */
package co.evrato.fancompanion.util;

import android.app.Activity;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.evrato.fancompanion.Flavors;
import co.evrato.fancompanion.R;
import co.evrato.fancompanion.RMApplication;
import co.evrato.fancompanion.model.GridCell;
import co.evrato.fancompanion.ui.HomeActivity;
import co.evrato.mercury.lvisbindings.AppSettings;
import co.evrato.mercury.lvisbindings.ContentTracker;
import co.evrato.mercury.lvisbindings.LViSBridge;
import co.evrato.mercury.tools.AnimationTools;
import co.evrato.mercury.tools.FontTools;
import co.evrato.mercury.tools.StringTools;
import co.evrato.mercury.tools.UrlTools;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.evrato.enmasse.util.Misc;

public class ReactionsHelper {


    /**
     * Each layout child must hold the image at child 0 and the count text at child 1. Any
     * exception, such as more layouts than reactions in the set, is caught and printed, leaving
     * later emojis unrendered and counts unset.
     */
    public static void renderReactions(final Activity activity, final LinearLayout emojisView, JSONObject reactionsObj, final GridCell gridCell, final boolean detailView) {
        try {
            // The set number from the element is treated as 1-based; e.g. set 2 selects index 1 of
            // the app's reaction sets.
            final int reactionSetIndex = LViSBridge.Parser.getReactionsSet(gridCell.getElement()) - 1;
            final List<AppSettings.Reaction> reactionSet = AppSettings.getReactionSets().get(reactionSetIndex);
            final List<TextView> textViews = new ArrayList<>();

            // Only layout children advance reactionIndex, so other children in the container don't
            // shift which reaction each emoji gets.
            int reactionIndex = 0;
            for (int i = 0; i < emojisView.getChildCount(); i++) {
                View currentView = emojisView.getChildAt(i);
                if (currentView instanceof LinearLayout) {

                    // ITV Racing nests each emoji layout inside an extra container
                    if (Flavors.isITV_RACING()) currentView = ((LinearLayout) currentView).getChildAt(0);

                    final AppSettings.Reaction reaction = reactionSet.get(reactionIndex);
                    final ImageView emojiImage = (ImageView) ((LinearLayout) currentView).getChildAt(0);
                    TextView emojiText = (TextView) ((LinearLayout) currentView).getChildAt(1);

                    // The reaction name stored as a tag is the key setReactionCounts looks up in
                    // the reactions JSON.
                    emojiText.setTag(reaction.name);

                    textViews.add(emojiText);

                    // ITV Racing shows the selected image for the chosen reaction and dims the
                    // rest to 0.2. Other flavors keep the plain image and dim unchosen ones to
                    // 0.5. With no reaction (-1), every emoji stays fully opaque.
                    if (Flavors.isITV_RACING()) {
                        if (gridCell.getReaction() == reactionIndex) {
                            Picasso.with(activity).load(UrlTools.fixUrl(reaction.selected_image)).into(emojiImage);
                            emojiImage.setAlpha(1f);
                        } else {
                            Picasso.with(activity).load(UrlTools.fixUrl(reaction.image)).into(emojiImage);
                            emojiImage.setAlpha(gridCell.getReaction() == -1 ? 1f : 0.2f);
                        }
                    } else {
                        Picasso.with(activity).load(UrlTools.fixUrl(reaction.image)).into(emojiImage);
                        emojiImage.setAlpha(gridCell.getReaction() == -1 ? 1f : gridCell.getReaction() == reactionIndex ? 1f : 0.5f);
                    }

                    emojiText.setTextColor(ContextCompat.getColor(activity,
                            gridCell.getReaction() == -1 ? R.color.emojies_unselected_text_color : gridCell.getReaction() == reactionIndex ? R.color.emojies_selected_text_color : R.color.emojies_unselected_text_color));

                    // Copied into a final local so each anonymous listener captures its own
                    // emoji's index.
                    final int finalReactionIndex = reactionIndex;
                    currentView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int currentReaction = finalReactionIndex;

                            // Tapping the already selected reaction clears it
                            if (finalReactionIndex == gridCell.getReaction()) currentReaction = -1;

                            // gridCell.getReaction() here is the selection before this tap and is
                            // passed as preReaction, so its count goes down while the tapped one
                            // goes up.
                            renderUserReaction(activity, emojisView, reactionSet, gridCell.getReaction(), currentReaction);

                            gridCell.reaction(reactionSetIndex, currentReaction, gridCell.getReaction());

                            AnimationTools.scaleOvershoot(emojiImage);

                            // Both branches cast activity to HomeActivity. A detail view refreshes
                            // the latest fragment itself; a grid on a tablet refreshes its detail
                            // fragment instead.
                            if (detailView) {
                                ((HomeActivity) activity).getLatestFragment().update(gridCell);
                            } else if (RMApplication.isTablet) {
                                ((HomeActivity) activity).getLatestFragment().updateDetailFragment(gridCell);
                            }
                        }
                    });

                    reactionIndex++;
                }
            }

            // Runs after the loop so that textViews holds every count label.
            fetchAndShowReactions(activity, textViews, reactionsObj, gridCell, detailView);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts are shown at once from reactionsObj; if it is null, every label shows "0". Only a
     * detail view given no counts then fetches them by event and element id. The observer's data
     * is parsed as JSON text, and its "reactions" object is applied through runOnUiThread so that
     * the labels are changed on the UI thread.
     */
    private static void fetchAndShowReactions(final Activity activity, final List<TextView> textViews, JSONObject reactionsObj, GridCell gridCell, boolean detailView) throws JSONException {
        setReactionCounts(activity, textViews, reactionsObj);

        if (detailView && reactionsObj==null) {

            ContentTracker.fetchReactions(gridCell.getEvent().getId(), gridCell.getElement().getId(), new Observer() {
                @Override
                public void update(Observable observable, final Object data) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject newReactionsObj = new JSONObject(String.valueOf(data)).getJSONObject("reactions");
                                setReactionCounts(activity, textViews, newReactionsObj);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Each label's tag names its JSON key. A present key is shown with the grid reaction font,
     * while a missing key, a missing tag or null JSON gives "0".
     */
    private static void setReactionCounts(final Activity activity, final List<TextView> textViews, JSONObject reactionsObj) throws JSONException {
        for (TextView textView : textViews) {
            if (textView.getTag() != null && reactionsObj != null && reactionsObj.has(String.valueOf(textView.getTag()))) {
                FontTools.setFont(activity, textView, activity.getString(R.string.fontGridReactionText));
                // Dots in the formatted count become commas. A non-numeric value makes
                // Long.valueOf throw, and the callers' catch blocks then leave the remaining
                // labels unchanged.
                String count = StringTools.format(Long.valueOf(reactionsObj.getString(String.valueOf(textView.getTag())))).replace(".", ",");
                textView.setText(count);
            } else {
                textView.setText("0");
            }
        }
    }

    /**
     * Redraws the emojis after a tap without waiting for new counts, using the same child
     * traversal as renderReactions. Only ITV Racing reloads images here; other flavors change
     * alpha alone.
     */
    private static void renderUserReaction(final Activity activity, LinearLayout rootView, List<AppSettings.Reaction> reactions, int preReaction, int currentReaction) {

        int reactionIndex = 0;
        for (int i = 0; i < rootView.getChildCount(); i++) {
            View currentView = rootView.getChildAt(i);

            if (currentView instanceof LinearLayout) {

                if (Flavors.isITV_RACING()) currentView = ((LinearLayout) currentView).getChildAt(0);

                View emoji = ((LinearLayout) currentView).getChildAt(0);
                TextView count = (TextView) ((LinearLayout) currentView).getChildAt(1);

                if (Flavors.isITV_RACING()) {
                    if (currentReaction == reactionIndex) {
                        Picasso.with(activity).load(UrlTools.fixUrl(reactions.get(reactionIndex).selected_image)).into((ImageView) emoji);
                        emoji.setAlpha(1f);
                    } else {
                        Picasso.with(activity).load(UrlTools.fixUrl(reactions.get(reactionIndex).image)).into((ImageView) emoji);
                        emoji.setAlpha(currentReaction == -1 ? 1f : 0.2f);
                    }
                } else {
                    emoji.setAlpha(currentReaction == -1 ? 1f : currentReaction == reactionIndex ? 1f : 0.5f);
                }

                count.setTextColor(ContextCompat.getColor(activity,
                        currentReaction == -1 ? R.color.emojies_unselected_text_color : currentReaction == reactionIndex ? R.color.emojies_selected_text_color : R.color.emojies_unselected_text_color));

                // Counts change only when Misc.isInteger accepts the label text. E.g. counts 3 and
                // 5 with preReaction 0 and currentReaction 1 become 2 and 6. Tapping the selected
                // reaction again passes currentReaction -1, so it is only decremented, never below
                // 0.
                if (Misc.isInteger(count.getText().toString())) {
                    int reactionCount = Integer.valueOf(count.getText().toString());

                    if (reactionIndex == preReaction) {
                        reactionCount = reactionCount > 0 ? reactionCount-1 : 0;
                        count.setText(String.valueOf(reactionCount));

                    } else if (reactionIndex == currentReaction) {
                        reactionCount++;
                        count.setText(String.valueOf(reactionCount));
                    } else
                        count.setText(String.valueOf(reactionCount));
                }

                reactionIndex++;
            }
        }
    }
}
