/*
 * Shows news items in RecyclerView rows with a cover image, a publication date rewritten in
 * Italian, and a title. The adapter holds its own copy of the items, replaced through setItems.
 * Tapping a row passes the item's link to the PlayerControls listener's openLink when the link is
 * usable.
 */
package com.telvenia.radioxdevel.adapters;

import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.squareup.picasso.Picasso;
import com.telvenia.lombardiaradiotv.R;
import com.telvenia.radioxdevel.PlayerControls;
import com.telvenia.radioxdevel.model.News;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class NewsAdapter extends RecyclerView.Adapter<NewsAdapter.NewsViewHolder> {

    private static final String TAG = "d";
    private final PlayerControls listener;

    private ArrayList<News> items = new ArrayList<>();

    public NewsAdapter(ArrayList<News> newsItems, PlayerControls listener) {
        this.listener = listener;
        items.addAll(newsItems);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public NewsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return newViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(NewsViewHolder holder, int position) {
        bindItem(holder, position);
    }

    /**
     * The click listener reads holder.item when tapped, so a recycled row opens the link of the
     * item it currently shows.
     */
    public void bindItem(final NewsViewHolder holder, int position) {
        holder.bind(items.get(position));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Links that are empty or the literal text "null" are not opened, and nothing
                // happens without a listener.
                if (listener != null && !holder.item.link.equals("null") && !holder.item.link.equals("")) {
                    listener.openLink(holder.item.link);
                }
            }
        });

    }


    public void setItems(ArrayList<News> _items) {

        items.clear();
        items.addAll(_items);
        // Every row is rebound because no per-item change is reported.
        notifyDataSetChanged();
    }

    public NewsViewHolder newViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_news_item, parent, false);
        return new NewsViewHolder(view);
    }

    public class NewsViewHolder extends RecyclerView.ViewHolder {

        final View itemView;
        News item;

        final AppCompatImageView coverImage;
        final AppCompatTextView dateView;
        final AppCompatTextView titleView;

        NewsViewHolder(View view) {
            super(view);
            itemView = view;
            coverImage = (AppCompatImageView) view.findViewById(R.id.news_img_imageview);
            dateView = (AppCompatTextView) view.findViewById(R.id.news_pub_date_textview);
            titleView = (AppCompatTextView) view.findViewById(R.id.news_title_textview);
        }


        /**
         * Expects text that starts with an English three-letter weekday, a comma, a two-digit day,
         * a three-letter month and a four-digit year. SimpleDateFormat.parse reads only that
         * leading part and ignores anything after it, such as a time.
         */
        private String formatDate(String inputDate) {
            SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy", Locale.US);
            Date date;
            // falls back to the unparsed input when parsing fails
            String dateFormatted = inputDate;
            try {
                date = sdf.parse(inputDate);
                // The output uses full Italian weekday and month names and a day without a leading
                // zero. Locale.ITALY gives these names in lowercase, which is why the result is
                // capitalized on return.
                dateFormatted = new SimpleDateFormat("EEEE d MMMM yyyy", Locale.ITALY).format(date);

            } catch (ParseException e) {
                e.printStackTrace();
            }
            // StringUtils.capitalize uppercases only the first character and leaves the rest of
            // the text as it is.
            return org.apache.commons.lang3.StringUtils.capitalize(dateFormatted);
        }

        void bind(News _item) {

            item = _item;
            Picasso.with(itemView.getContext()).load(item.url).into(coverImage);
            dateView.setText(formatDate(item.pubDate));
            titleView.setText(item.title);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + item.title + "'";
        }
    }

}
