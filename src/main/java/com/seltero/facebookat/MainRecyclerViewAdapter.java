/*
 * Feeds a RecyclerView from a list of strings, shown as Picasso-loaded images, as text, or as
 * native ad cards, with one card type applied to every row. The constructor and
 * updateAdapterListAndType set the list and the type, getItemViewType hands that type back,
 * onCreateViewHolder inflates the matching layout and holder, and onBindViewHolder casts to that
 * same holder. Button and card clicks call back into the context cast to MainActivity, passing the
 * row position, so the context must be a MainActivity.
 */
package com.seltero.facebookat;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;
import com.squareup.picasso.Picasso;

import java.util.List;

public class MainRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<String> itemsList;
    private Context ctx;

    static final int IMAGE_VIEW_HOLDER = 1;
    static final int TEXT_VIEW_HOLDER = 2;
    static final int AD_VIEW_HOLDER = 3;

    /**
     * One of IMAGE_VIEW_HOLDER, TEXT_VIEW_HOLDER or AD_VIEW_HOLDER, shared by all rows rather than
     * chosen per item.
     */
    private int cardType;


    public MainRecyclerViewAdapter(Context context, List<String> data, int cardType){
        itemsList = data;
        ctx = context;
        this.cardType = cardType;
    }


    /**
     * Nothing here tells the RecyclerView about the change, so rows only redraw after the caller
     * notifies the adapter.
     */
    public void updateAdapterListAndType(List<String> data, int cardType){
        itemsList = data;
        this.cardType = cardType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        View view;

        // viewType comes from getItemViewType and so equals cardType; a value outside the three
        // constants leaves holder null.
        switch (viewType) {
            case IMAGE_VIEW_HOLDER:
                view = LayoutInflater.from(ctx).inflate(R.layout.image_card, parent, false);
                holder = new ImageViewHolder(view);

                break;
            case TEXT_VIEW_HOLDER:
                view = LayoutInflater.from(ctx).inflate(R.layout.text_card, parent, false);
                holder = new TextViewHolder(view);

                break;
            case AD_VIEW_HOLDER:
                view = LayoutInflater.from(ctx).inflate(R.layout.ad_card, parent, false);
                holder = new AdViewHolder(view);

                break;
        }

        return holder;
    }


    @Override
    public int getItemViewType(int position) {
        // Position is ignored, so the list cannot mix card types.
        return cardType;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        // Since every row reports cardType, this always picks the branch matching the holder built
        // in onCreateViewHolder.
        int itemType = getItemViewType(position);

        switch (itemType) {
            case IMAGE_VIEW_HOLDER:
                final ImageViewHolder imageHolder = (ImageViewHolder) viewHolder;

                String imageThumbUrl = itemsList.get(position);

                // Null or empty URLs skip both the load and the prefetch, and clear a recycled card.
                if (!TextUtils.isEmpty(imageThumbUrl)) {

                    Picasso.with(ctx).load(imageThumbUrl).placeholder(R.drawable.animated_loading).into(imageHolder.imageView);

                    // to prefetch next 5 images
                    for (int i = position + 1; i < position + 6; i++){
                        if (i < itemsList.size() && !TextUtils.isEmpty(itemsList.get(i)))
                            Picasso.with(ctx).load(itemsList.get(i)).fetch();
                    }

                } else {
                    // Cancelling first stops a pending load from an earlier binding of this
                    // recycled view from landing on it after it is cleared.
                    Picasso.with(ctx).cancelRequest(imageHolder.imageView);
                    imageHolder.imageView.setImageDrawable(null);
                }

                // Listeners are replaced on every bind so a recycled holder reports the position
                // it was last bound to, captured here as the final parameter.
                imageHolder.btnDownload.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((MainActivity)ctx).downloadImage(position);
                    }
                });


                imageHolder.btnShare.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((MainActivity)ctx).shareImage(position);
                    }
                });

                imageHolder.cv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((MainActivity)ctx).showFullImage(position);
                    }
                });




                break;

            case TEXT_VIEW_HOLDER:
                final TextViewHolder textHolder = (TextViewHolder) viewHolder;

                textHolder.textView.setText(itemsList.get(position));

                textHolder.btnCopy.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });


                textHolder.btnShare.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((MainActivity)ctx).shareImage(position);
                    }
                });


                break;

            case AD_VIEW_HOLDER:
                AdViewHolder adViewHolder = (AdViewHolder) viewHolder;

                // Every bind builds and sends a fresh request, so an ad row scrolled back into
                // view loads again.
                AdRequest adRequest = new AdRequest.Builder().build();
                adViewHolder.adView.loadAd(adRequest);

                break;
        }

    }



    @Override
    public int getItemCount() {
        // A null list, as allowed by the constructor or updateAdapterListAndType, counts as zero
        // rows instead of throwing.
        return itemsList != null ? itemsList.size() : 0;
    }



    /**
     * Child views are looked up once when the holder is created, so binding reuses them without
     * searching the layout again.
     */
    class ImageViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        ImageButton btnDownload;
        ImageButton btnShare;
        CardView cv;

        ImageViewHolder(View itemView) {
            super(itemView);
            cv = (CardView)itemView.findViewById(R.id.cv);
            imageView = (ImageView) itemView.findViewById(R.id.imageView);
            btnDownload = (ImageButton) itemView.findViewById(R.id.btnDownload);
            btnShare = (ImageButton) itemView.findViewById(R.id.btnShare);
        }

    }

    class TextViewHolder extends RecyclerView.ViewHolder {
        TextView textView;
        ImageButton btnCopy;
        ImageButton btnShare;
        CardView cv;

        TextViewHolder(View itemView) {
            super(itemView);
            cv = (CardView)itemView.findViewById(R.id.cv);
            textView = (TextView) itemView.findViewById(R.id.textView);
            btnCopy = (ImageButton) itemView.findViewById(R.id.btnCopy);
            btnShare = (ImageButton) itemView.findViewById(R.id.btnShare);
        }

    }

    /**
     * Holds only the ad view from the ad_card layout; the ad itself is requested in
     * onBindViewHolder.
     */
    class AdViewHolder extends RecyclerView.ViewHolder {
        NativeExpressAdView adView;

        AdViewHolder(View itemView) {
            super(itemView);
            adView = (NativeExpressAdView) itemView.findViewById(R.id.adView);
        }

    }
}
