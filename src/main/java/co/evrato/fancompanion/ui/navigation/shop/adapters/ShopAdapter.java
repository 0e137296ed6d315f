/*
 * Shows shop entries in a RecyclerView: AdapterHeaderItem entries get a header row with a close
 * button, and every other entry is cast to ProductAdapterItem and shown as a product card. A
 * repeating Handler task, started in the constructor, refreshes the countdown text and progress of
 * product rows that are on screen and drops expired products from the shared items list. The task
 * reads the RecyclerView captured in onAttachedToRecyclerView. stopTimer and restartTimer pause
 * and resume it. Clicks on cards and on the header's close button are passed to listeners with the
 * holder's adapter position at click time.
 */
package co.evrato.fancompanion.ui.navigation.shop.adapters;

import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.evrato.fancompanion.R;
import co.evrato.fancompanion.RMApplication;
import co.evrato.fancompanion.ui.navigation.shop.utils.Utils;
import co.evrato.mercury.lvisbindings.AppSettings;
import co.evrato.mercury.tools.FontTools;

import com.meldelio.Meldelio;
import com.squareup.picasso.Picasso;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ShopAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<BaseProductAdapterItem> items;
    /**
     * Made with the no-argument constructor, so it posts to the Looper of the thread that builds
     * the adapter; timer ticks and deferred removals run there.
     */
    private Handler handler = new Handler();
    private Runnable timerTask;
    private RecyclerView recyclerView;
    private OnViewHolderClickListener itemClickListener;
    private OnViewHolderClickListener headerBtnClickListener;
    /**
     * Reused by every updateCountdown call; setTime resets it each time, so no offset carries over
     * between products.
     */
    private Calendar calendar = Calendar.getInstance();

    public ShopAdapter(List<BaseProductAdapterItem> items) {
        this.items = items;
        // Refreshes the visible countdowns and removes the first product whose countdown has expired
        timerTask = new Runnable() {
            @Override
            public void run() {
                Meldelio.evaluateEvent(this, "run", null);
                // Rescheduling at the start of each tick keeps a 330 ms cadence; stopTimer removes
                // this pending post to end the loop.
                handler.postDelayed(timerTask, 330);

                // findViewHolderForAdapterPosition returns null for rows that are off screen or
                // unbound, so only visible rows are refreshed and checked for expiry.
                for (int i = 0; i < getItemCount(); i++) {
                    RecyclerView.ViewHolder vh = recyclerView.findViewHolderForAdapterPosition(i);

                    if (vh != null && vh instanceof ViewHolder) {
                        ViewHolder holder = (ViewHolder) vh;

                        // Only product rows use ViewHolder, so the entry at this position is cast
                        // as a product entry.
                        if (Utils.hasCountdown(((ProductAdapterItem) items.get(holder.getAdapterPosition())).product)) {
                            if (!updateCountdown(holder)) {
                                // An entry expires when updateCountdown returns false, which also
                                // happens when the entry is null.
                                int adapterPosition = holder.getAdapterPosition();
                                items.remove(adapterPosition);
                                notifyItemRemoved(adapterPosition);
                                notifyItemRangeChanged(adapterPosition, items.size());
                                // Removal shifts every later position, so the loop stops after one
                                // removal. Several expired products leave over successive ticks,
                                // one every 330 ms.
                                break;
                            }
                        }
                    }
                }
            }
        };

        restartTimer();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        Meldelio.evaluateEvent(this, "onAttachedToRecyclerView", new Object[]{recyclerView});
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    public void stopTimer() {
        Meldelio.evaluateEvent(this, "stopTimer", null);
        handler.removeCallbacks(timerTask);
    }

    /**
     * Posting with zero delay runs the first tick on the next Looper pass, not inside this call.
     * Calling it again while a tick is pending adds a second post.
     */
    public void restartTimer() {
        Meldelio.evaluateEvent(this, "restartTimer", null);
        handler.postDelayed(timerTask, 0);
    }

    // Updates the countdown views; returns true while time remains
    private boolean updateCountdown(ViewHolder holder) {
        Meldelio.evaluateEvent(this, "updateCountdown", new Object[]{holder});
        boolean gt = false;
        // Drop time is the publish date plus the hours value from the product tags. Example:
        // published 12:00, tag value 1.5, giving 90 minutes and a drop at 13:30. At 13:00, deltaMs
        // is 1,800,000 and maxDeltaMs is 5,400,000, so the bar shows 33.
        ProductAdapterItem item = (ProductAdapterItem) items.get(holder.getAdapterPosition());

        if (item != null) {
            Date date = item.product.getPublishedAtDate();
            float time = Utils.parseProductTags(item.product);
            calendar.setTime(date);
            calendar.add(Calendar.MINUTE, (int) (time * 60));

            long dropDate = calendar.getTimeInMillis();
            long deltaMs = (dropDate - System.currentTimeMillis());
            long maxDeltaMs = dropDate - date.getTime();
            // The bar shows the fraction of time left, counting down from 100 at publish time.
            // Past the drop time deltaMs is negative, so the percentage is negative too.
            int percentage = (int) (100 * ((float) deltaMs / (float)maxDeltaMs));

            holder.timeLeftLabel.setText(Utils.convertMillisecondsToHHMmSs(deltaMs));
            holder.itemProgress.setProgress(percentage);

            // Returns false once the drop time is reached or passed; the timer and
            // onBindViewHolder take this as expired.
            gt = deltaMs > 0;
        }

        return gt;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Meldelio.evaluateEvent(this, "onCreateViewHolder", new Object[]{parent, viewType});
        RecyclerView.ViewHolder viewHolder = null;

        // Type 1 is a product card and type 0 is the header, matching getItemViewType. Any other
        // type returns null.
        if (viewType == 1) {
            View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.shop_item_layout, parent, false);
            final ViewHolder holder = new ViewHolder(rootView);
            viewHolder = holder;

            if (RMApplication.isTablet) {
                // On tablets the card is 80% of the detail height. For example, 500 px becomes 400
                // px.
                RelativeLayout.LayoutParams cardLayoutParams = (RelativeLayout.LayoutParams) holder.cardView.getLayoutParams();
                int heightPx = parent.getResources().getDimensionPixelSize(R.dimen.shop_item_detail_height);
                cardLayoutParams.height = (int) (heightPx * 0.8f);
                holder.cardView.setLayoutParams(cardLayoutParams);
            }

            // After the first layout, the label's minimum width is fixed at its measured width
            // plus 10 px, so later, narrower countdown strings don't make it shrink. The listener
            // removes itself and runs once per holder.
            holder.timeLeftLabel.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    Meldelio.evaluateEvent(this, "onLayoutChange", new Object[]{v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom});
                    holder.timeLeftLabel.setMinWidth(right - left + 10);
                    holder.timeLeftLabel.removeOnLayoutChangeListener(this);
                }
            });

            holder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Meldelio.evaluateEvent(this, "onClick", new Object[]{v});
                    if (itemClickListener != null) {
                        // The position is read at click time, so it follows moves and removals
                        // since binding; it can be RecyclerView.NO_POSITION while updates are
                        // pending.
                        itemClickListener.onClick(v, holder.getAdapterPosition());
                    }
                }

            });
        } else if (viewType == 0) {
            View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.shop_item_header_layout, parent, false);
            final HeaderViewHolder holder = new HeaderViewHolder(rootView);
            viewHolder = holder;

            holder.closeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Meldelio.evaluateEvent(this, "onClick", new Object[]{v});
                    if (headerBtnClickListener != null) {
                        headerBtnClickListener.onClick(v, holder.getAdapterPosition());
                    }
                }

            });
        }

        return viewHolder;
    }

    public void setOnItemClickListener(OnViewHolderClickListener listener) {
        Meldelio.evaluateEvent(this, "setOnItemClickListener", new Object[]{listener});
        itemClickListener = listener;
    }

    public void setOnHeaderBtnClickListener(OnViewHolderClickListener listener) {
        Meldelio.evaluateEvent(this, "setOnHeaderBtnClickListener", new Object[]{listener});
        headerBtnClickListener = listener;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder baseHolder, final int position) {
        Meldelio.evaluateEvent(this, "onBindViewHolder", new Object[]{baseHolder, position});
        if (baseHolder instanceof ViewHolder) {
            ViewHolder holder = (ViewHolder) baseHolder;
            // The position argument is the one being bound; the holder's own position is
            // NO_POSITION while adapter updates are pending.
            ProductAdapterItem item = (ProductAdapterItem) items.get(position);

            holder.nameLabel.setText(item.product.getTitle());
            FontTools.setFont(holder.nameLabel.getContext(), holder.nameLabel, "fonts/Gotham-Light.otf");

            // Padding and background are set in both branches because a recycled holder may still
            // carry the other branch's styling.
            if (item.product.getImages() != null && item.product.getImages().size() > 0) {
                Picasso.with(holder.itemImageView.getContext()).load(item.product.getImages().get(0).getSrc()).into(holder.itemImageView);
                holder.itemImageView.setPadding(0, 0, 0, 0);
                holder.itemImageView.setBackground(null);
            } else {
                int p = holder.itemImageView.getResources().getDimensionPixelSize(R.dimen.padding_xx_large);
                holder.itemImageView.setPadding(p, p, p, p);
                holder.itemImageView.setBackgroundResource(R.color.colorAccent);
                holder.itemImageView.setImageResource(R.drawable.shop_no_icon);
            }

            // The first variant's price is shown when variants exist, otherwise the product's
            // minimum price.
            if (item.product.getVariants() != null && item.product.getVariants().size() > 0) {
                holder.costLabel.setText(Utils.formatPrice(item.product.getVariants().get(0).getPrice()));
            } else {
                holder.costLabel.setText(Utils.formatPrice(item.product.getMinimumPrice()));
            }

            FontTools.setFont(holder.costLabel.getContext(), holder.costLabel, "fonts/Gotham-Medium.otf");

            if (!Utils.hasCountdown(item.product)) {
                // On tablets INVISIBLE keeps the countdown's space in the layout, while GONE on
                // phones removes it.
                holder.countdownLayout.setVisibility(RMApplication.isTablet ? View.INVISIBLE : View.GONE);
            } else {
                holder.countdownLayout.setVisibility(View.VISIBLE);

                boolean gt = updateCountdown(holder);

                FontTools.setFont(holder.timeLeftLabel.getContext(), holder.timeLeftLabel, "fonts/Gotham-Medium.otf");
                FontTools.setFont(holder.timeLeftText.getContext(), holder.timeLeftText, "fonts/Gotham-Light.otf");
                holder.timeLeftText.setText(AppSettings.getString("shop_countdown_copy"));

                // A product that is already expired at bind time is removed right after the
                // layout, which can't be told of a removal while it binds. A failure is logged
                // instead of thrown.
                if (!gt) {
                    final ViewHolder expired = holder;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The position is read when the post runs, not at bind time, so it
                                // reflects any changes in between.
                                int adapterPosition = expired.getAdapterPosition();
                                items.remove(adapterPosition);
                                notifyItemRemoved(adapterPosition);
                                notifyItemRangeChanged(adapterPosition, items.size());
                            } catch (Exception e) {
                                Log.println(Log.ASSERT, ShopAdapter.this.getClass().getSimpleName(), "could not remove the item from adapter: " + e.toString());
                            }
                        }
                    });
                }
            }


        } else {
            HeaderViewHolder holder = (HeaderViewHolder) baseHolder;

            holder.titleLabel.setText(AppSettings.getString("shop_intro_text"));
            FontTools.setFont(holder.titleLabel.getContext(), holder.titleLabel, "fonts/Gotham-Light.otf");
        }
    }

    @Override
    public int getItemViewType(int position) {
        Meldelio.evaluateEvent(this, "getItemViewType", new Object[]{position});
        // Header entries map to 0 and all others to 1, the two types onCreateViewHolder inflates.
        return !isPositionHeader(position) ? 1 : 0;
    }

    private boolean isPositionHeader(int position) {
        Meldelio.evaluateEvent(this, "isPositionHeader", new Object[]{position});
        return items.get(position) instanceof AdapterHeaderItem;
    }

    @Override
    public int getItemCount() {
        Meldelio.evaluateEvent(this, "getItemCount", null);
        return items.size();
    }

    /**
     * Holds the views of one product card from shop_item_layout. timeLeftText
     * (item_time_left_label) shows the countdown caption, and timeLeftLabel (item_time_left) shows
     * the remaining time.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public View rootView;
        public View cardView;
        public TextView nameLabel;
        public TextView costLabel;
        public TextView timeLeftLabel;
        public ImageView itemImageView;
        private View countdownLayout;
        public TextView timeLeftText;
        public ProgressBar itemProgress;

        ViewHolder(View itemView) {
            super(itemView);

            cardView = itemView.findViewById(R.id.item_card_view);
            countdownLayout = itemView.findViewById(R.id.countdown_layout);
            rootView = itemView.findViewById(R.id.root_layout);
            nameLabel = (TextView) itemView.findViewById(R.id.item_name);
            costLabel = (TextView) itemView.findViewById(R.id.item_cost);
            timeLeftText = (TextView) itemView.findViewById(R.id.item_time_left_label);
            timeLeftLabel = (TextView) itemView.findViewById(R.id.item_time_left);
            itemImageView = (ImageView) itemView.findViewById(R.id.item_image);
            itemProgress = (ProgressBar) itemView.findViewById(R.id.item_seek_bar);
        }

    }


    /**
     * Holds the intro title and close icon of the header layout. onCreateViewHolder attaches the
     * close click handler.
     */
    public static class HeaderViewHolder extends RecyclerView.ViewHolder {

        public TextView titleLabel;
        public View closeBtn;

        HeaderViewHolder(View itemView) {
            super(itemView);

            titleLabel = (TextView) itemView.findViewById(R.id.title);
            closeBtn = itemView.findViewById(R.id.close_icon);
        }

    }

}
