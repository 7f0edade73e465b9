/*
 * Holds its own list of URI strings, replaced wholesale by setItems, and binds each to an inflated
 * image tile. Loading is handed to the ImageLoader given at construction; with a null loader tiles
 * stay blank but are still tagged and clickable. Click listeners read the holder's position when
 * clicked, not when bound, so a recycled tile reports the index of the item it shows now.
 */
package com.valratro.gaudesigns.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.fivex.cutpaste.photoeditor.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * The one list adapter of the editor panels (backgrounds, borders, brushes, stickers, textures):
 * each tile is an ImageView that shows its URI through the image loader and carries that URI as
 * its tag. A click reports the position and the tile.
 */
public class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.TileHolder> {

    public interface ItemClickListener {
        void onItemClick(int position, View view);
    }

    private final Context context;
    private final ImageLoader imageLoader;
    /**
     * Owned list; setItems copies into it, so later changes to the caller's list show only after
     * setItems is called again.
     */
    private final ArrayList<String> items = new ArrayList<>();
    private ItemClickListener itemClickListener;

    public ImageAdapter(Context context, ImageLoader imageLoader) {
        this.context = context;
        this.imageLoader = imageLoader;
    }

    public void setItems(ArrayList<String> list) {
        items.clear();
        // A null list simply empties the adapter.
        if (list != null) {
            items.addAll(list);
        }
        // Refreshes every tile, since the whole list may have changed.
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(ItemClickListener listener) {
        itemClickListener = listener;
    }

    @Override
    public TileHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_image_tile, parent, false);
        return new TileHolder(view);
    }

    @Override
    public void onBindViewHolder(final TileHolder holder, int position) {
        String uri = items.get(position);
        // The tag lets a click listener read the URI straight from the clicked view.
        holder.image.setTag(uri);
        if (imageLoader != null) {
            imageLoader.displayImage(uri, holder.image);
        }
        // Set on every bind; the new listener replaces the one left from the tile's previous item.
        holder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tile whose position is pending during a list change reports NO_POSITION, and
                // that click is ignored.
                int pos = holder.getAdapterPosition();
                if (itemClickListener != null && pos != RecyclerView.NO_POSITION) {
                    itemClickListener.onItemClick(pos, view);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class TileHolder extends RecyclerView.ViewHolder {
        final ImageView image;

        TileHolder(View view) {
            super(view);
            // The root of item_image_tile must be an ImageView, or this cast throws
            // ClassCastException.
            image = (ImageView) view;
        }
    }
}
