package com.valratro.gaudesigns.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fivex.cutpaste.photoeditor.R;
import com.valratro.gaudesigns.util.AdLogger;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The text screen's font list: one tile per font file of assets "Fonts/" (English) or
 * "HindiFonts/" (Hindi), drawn in that font and tagged with the file name.
 */
public class FontFaceAdapter extends RecyclerView.Adapter<FontFaceAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position, View view);
    }

    private String logTag = "FontFaceAdapter";
    private Context context;
    private ArrayList<String> names = new ArrayList<String>();
    // Fonts read from assets once per list, since a tile is bound many times while scrolling.
    private HashMap<String, Typeface> typefaces = new HashMap<String, Typeface>();
    private boolean hindi = false;
    private OnItemClickListener onItemClickListener;

    public FontFaceAdapter(Context context) {
        this.context = context;
    }

    /**
     * Keeps a copy of the names, so the caller may clear and refill its own list.
     */
    public void setItems(ArrayList<String> names, boolean hindi) {
        this.names = new ArrayList<String>(names);
        this.hindi = hindi;
        // Cleared because the same file name in the other folder is a different font.
        typefaces.clear();
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_font_face, parent, false);
        final ViewHolder holder = new ViewHolder(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read at click time, since a holder is reused for other rows. NO_POSITION while
                // the list is being rebuilt, and then the click is dropped.
                int position = holder.getAdapterPosition();
                if (onItemClickListener != null && position != RecyclerView.NO_POSITION) {
                    onItemClickListener.onItemClick(position, v);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        String name = names.get(position);
        // The tag gives the click listener the font's file name.
        holder.textView.setTag(name);
        // Hindi tiles show a Devanagari word; English ones show the font's own name.
        if (hindi) {
            holder.textView.setText(R.string.text_font_sample_hindi);
        } else {
            // The extension is cut off: "Roboto.ttf" shows "Roboto". A name with no dot, or one
            // starting with a dot, is shown whole.
            int dot = name.lastIndexOf('.');
            holder.textView.setText(dot > 0 ? name.substring(0, dot) : name);
        }
        // A null typeface gives the default font.
        holder.textView.setTypeface(getTypeface(name));
    }

    @Override
    public int getItemCount() {
        return names.size();
    }

    /**
     * The font from assets, or null (the default font) when the file is missing or unreadable.
     */
    private Typeface getTypeface(String name) {
        // containsKey rather than a null check, so a failed font is stored as null and not read
        // again on each bind.
        if (!typefaces.containsKey(name)) {
            Typeface typeface = null;
            try {
                typeface = Typeface.createFromAsset(context.getAssets(), (hindi ? "HindiFonts/" : "Fonts/") + name);
            } catch (Exception e) {
                // Logged and then stored as null, so the tile falls back to the default font.
                AdLogger.log(logTag, "font not loaded:" + name);
            }
            typefaces.put(name, typeface);
        }
        return typefaces.get(name);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView textView;

        ViewHolder(View itemView) {
            super(itemView);
            // The item_font_face root must be a TextView.
            textView = (TextView) itemView;
        }
    }
}
