/*
 * Shows a product's images as tablet rows, one row per Image in the given list. An image with a
 * non-empty src is loaded with Picasso. An empty src gives a padded accent-colored placeholder.
 * Row clicks go to the listener with the holder's adapter position read at click time.
 */
package co.evrato.fancompanion.ui.navigation.shop.adapters;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import co.evrato.fancompanion.R;

import com.meldelio.Meldelio;
import com.shopify.buy.model.Image;
import com.squareup.picasso.Picasso;

import java.util.List;

public class ShopProductVariantsTabletAdapter extends RecyclerView.Adapter<ShopProductVariantsTabletAdapter.ItemViewHolder> {

    private List<Image> images;
    private OnViewHolderClickListener itemClickListener;

    public ShopProductVariantsTabletAdapter(List<Image> images) {
        this.images = images;
    }

    public void setOnItemClickListener(OnViewHolderClickListener listener) {
        Meldelio.evaluateEvent(this, "setOnItemClickListener", new Object[]{listener});
        itemClickListener = listener;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Meldelio.evaluateEvent(this, "onCreateViewHolder", new Object[]{parent, viewType});
        View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.shop_variant_item_tablet_layout, parent, false);
        final ItemViewHolder itemViewHolder = new ItemViewHolder(rootView);

        itemViewHolder.rootView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Meldelio.evaluateEvent(this, "onClick", new Object[]{v});
                if (itemClickListener != null) {
                    itemClickListener.onClick(v, itemViewHolder.getAdapterPosition());
                }
            }
        });

        return itemViewHolder;
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        Meldelio.evaluateEvent(this, "onBindViewHolder", new Object[]{holder, position});
        // Indexes by the holder's own adapter position rather than the position argument.
        Image image = images.get(holder.getAdapterPosition());

        if (!TextUtils.isEmpty(image.getSrc())) {
            Picasso.with(holder.itemImage.getContext()).load(image.getSrc()).into(holder.itemImage);
            // Padding and background are reset because a recycled holder may still show the
            // placeholder styling.
            holder.itemImage.setPadding(0, 0, 0, 0);
            holder.itemImage.setBackground(null);
        } else {
            int p = holder.itemImage.getContext().getResources().getDimensionPixelSize(R.dimen.padding_xx_large);
            holder.itemImage.setPadding(p, p, p, p);
            holder.itemImage.setBackgroundResource(R.color.colorAccent);
            // Cancelling any pending load for this view stops an earlier image for a recycled row
            // from arriving over the placeholder; then the drawable is cleared.
            Picasso.with(holder.itemImage.getContext()).cancelRequest(holder.itemImage);
            holder.itemImage.setImageDrawable(null);
        }
    }

    @Override
    public int getItemCount() {
        Meldelio.evaluateEvent(this, "getItemCount", null);
        return images.size();
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {

        public View rootView;
        public ImageView itemImage;

        ItemViewHolder(View itemView) {
            super(itemView);

            rootView = itemView.findViewById(R.id.root_layout);
            itemImage = (ImageView) itemView.findViewById(R.id.item_image);
        }

    }
}
