/*
 * Lists a station's songs under a header row. Position 0 shows the cover and name of the parent
 * station of the first song, and each later position n shows song n - 1 with the number n. A row
 * is highlighted when its song is selected, and a tap passes that song to the listener. Both row
 * kinds share one holder class, so which view fields are filled depends on the layout that was
 * inflated.
 */
package ch.lordaro.mtel.selfcare.adapters;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.lordaro.mtel.selfcare.R;
import ch.lordaro.mtel.selfcare.data.SongBean;
import ch.lordaro.mtel.selfcare.fragments.radio.SongListFragment;

import java.util.List;

/**
 * {@link RecyclerView.Adapter} that can display a {@link SongBean} and makes a call to the
 * specified {@link SongListFragment.OnListFragmentInteractionListener}.
 */
public class SongListRecyclerViewAdapter extends RecyclerView.Adapter<SongListRecyclerViewAdapter.ViewHolder> {

    private final SongListFragment.OnListFragmentInteractionListener mListener;
    private final List<SongBean> mValues;
    /**
     * View type codes: the header is always at position 0 and every other position is a song.
     */
    private final int TYPE_HEADER = 0;
    private final int TYPE_ITEM = 1;
    /**
     * Keeps the most recently inflated header view.
     */
    private View viewImage;
    private SongBean lastClickedItem = null;
    /**
     * Static, so it is shared by all instances and set from outside the adapter.
     */
    public static boolean isPlayingAudio = false;

    public SongListRecyclerViewAdapter(List<SongBean> items, SongListFragment.OnListFragmentInteractionListener
            listener) {
        mValues = items;
        mListener = listener;
    }

    @Override
    public SongListRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        SongListRecyclerViewAdapter.ViewHolder holder;
        if (viewType == TYPE_HEADER) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.image_header_recycler_view, parent, false);
            viewImage = view;
            holder = new ViewHolder(view);
        } else {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_song_item, parent, false);
            holder = new ViewHolder(view);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        if (mValues == null)
            return;
        // Positions are shifted by one because of the header, so position 1 shows mValues[0].
        if (position != 0) {
            // ID, ARTIST -ALBUM, SONG, TIME
            SongBean song = mValues.get(position - 1);
            String title = song.getName();
            String name_artist = song.getArtist_name();
            String name_album = song.getAlbum_name();
            String artist_album = name_artist + " - " + name_album;
            String time = song.getDuration_parsed();

            holder.mItem = mValues.get(position - 1);
            // Set Data
            holder.tv_number.setText(String.valueOf(position));
            holder.tv_song_title.setText(title);
            holder.tvNameAndAlbum.setText(artist_album);
            holder.tv_time_song.setText(time);

            // Click Listener
            holder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != mListener) {
                        // Notify the active callbacks interface (the activity, if the
                        // fragment is attached to one) that an item has been selected.
                        mListener.onListFragmentInteraction(holder.mItem);
                    }
                }
            });
            // The highlight is re-applied on every bind, so a recycled row always matches the
            // selected state of its current song.
            setItemSelected(holder, song.isSelected());
        } else if (!mValues.isEmpty()) {
            // The header shows the cover and name of the first song's parent station.
            ImageView imageView = holder.mView.findViewById(R.id.ivStationPlayingList);
            // The first song must have a parent station set, for example the one
            // SearchRecyclerViewAdapter assigns while binding song rows.
            imageView.setImageDrawable(mValues.get(0).getItemParent().getImage());
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // tv_set_artist is looked up in the header layout and starts out hidden until a
            // station name is shown.
            holder.tv_set_artist.setVisibility(View.VISIBLE);
            holder.tv_set_artist.setText(mValues.get(0).getItemParent().getName());
        }
    }

    /**
     * Switches a song row between the clicked look (background and white text) and the unclicked
     * look (background and black text).
     */
    private void setItemSelected(SongListRecyclerViewAdapter.ViewHolder holder, boolean selected) {
        if (selected) {
            holder.linearLayout.setBackgroundResource(R.drawable.song_clicked_background);
            applyColor(Color.WHITE, holder);
        } else {
            holder.linearLayout.setBackgroundResource(R.drawable.song_unclicked_background);
            applyColor(Color.BLACK, holder);
        }
    }

    private void applyColor(int color, SongListRecyclerViewAdapter.ViewHolder holder) {
        holder.tv_number.setTextColor(color);
        holder.tvNameAndAlbum.setTextColor(color);
        holder.tv_song_title.setTextColor(color);
        holder.tv_time_song.setTextColor(color);
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? TYPE_HEADER : TYPE_ITEM;
    }

    @Override
    public int getItemCount() {
        // The extra row is the header, so an empty song list still shows one row, which binding
        // leaves as inflated.
        return mValues.size() + 1;
    }

    /**
     * Used for both the header and the song layouts; a field whose id is not in the inflated
     * layout is null, because findViewById returns null when the view is not found.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView tv_number;
        public final TextView tv_song_title;
        public TextView tv_set_artist;
        public final TextView tvNameAndAlbum;
        public final TextView tv_time_song;
        public final LinearLayout linearLayout;

        public SongBean mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            linearLayout = view.findViewById(R.id.linearLayoutPlayingItem);
            tv_number = view.findViewById(R.id.tvId);
            tv_song_title = view.findViewById(R.id.tv_song_title);
            tvNameAndAlbum = view.findViewById(R.id.tvArtistAndAlbum);
            tv_time_song = view.findViewById(R.id.tvTimeSong);
            tv_set_artist = view.findViewById(R.id.tvSetArtist);
        }

        @Override
        public String toString() {
            // Describes the row by the title and artist-album text it currently shows.
            return "song_title: " + tv_song_title.getText().toString()
                    + ", tv_artist: " + tvNameAndAlbum.getText().toString();
        }
    }

    private void DLog(String msg) {
    }
}
