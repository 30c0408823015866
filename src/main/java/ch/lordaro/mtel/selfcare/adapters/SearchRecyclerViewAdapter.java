/*
 * Shows search results as one flat list that mixes a stations header, station rows, a songs header
 * and song rows, all built from a list of StationBean entries in which special ids mark the parts.
 * The first call to getItemViewType flattens mValues into listOfItems: ids -2 and -3 become
 * headers, id -1 expands into its songs, and other entries become stations. onBindViewHolder then
 * reads each row from that list by position. Station and song counters, filled while the list is
 * built, decide whether a header shows its "nothing found" text and how song rows are numbered.
 * Taps go to the listener, and the static isPlayingAudio flag picks the play or pause icon.
 */
package ch.lordaro.mtel.selfcare.adapters;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.lordaro.mtel.selfcare.R;
import ch.lordaro.mtel.selfcare.data.ObjectItem;
import ch.lordaro.mtel.selfcare.data.SongBean;
import ch.lordaro.mtel.selfcare.data.StationBean;
import ch.lordaro.mtel.selfcare.fragments.radio.SearchFragment;
import ch.lordaro.mtel.selfcare.util.BasicParsing;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

/**
 * {@link RecyclerView.Adapter} that can display a {@link StationBean} and makes a call to the
 * specified {@link SearchFragment.OnListFragmentInteractionListener}.
 */
public class SearchRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder; both
     * header codes end up in the same header layout and holder.
     */
    private static int TYPE_STATION = 1, TYPE_SONG = 2, TYPE_STATION_TEXT_VIEW = 3, TYPE_SONG_TEXT_VIEW = 4;
    /**
     * Raw input. An id of -2 or -3 marks the stations or songs header, an id of -1 marks the entry
     * holding the song results, and any other id is a station; header rows read their search term
     * from the description of the entry at the same position.
     */
    public List<StationBean> mValues = new ArrayList<>();
    private final ArrayList<JSONObject> mValuesStation = new ArrayList<>();
    private final ArrayList<JSONObject> mValuesSongs = new ArrayList<>();
    private final SearchFragment.OnListFragmentInteractionListener mListener;
    private String termToSearch;
    private ArrayList<Integer> listOfTypes = new ArrayList<Integer>();
    /**
     * ispisanoStanica counts station rows added to listOfItems and ispisanoSongova counts songs;
     * the first drives the stations empty text and song numbering, the second the songs empty
     * text.
     */
    private int ispisanoSongova = 0, ispisanoStanica = 0;
    /**
     * Flattened rows, one per adapter position, each tagged "station", "header", "header2" or
     * "song"; it is filled only once, on the first getItemViewType call while it is still empty.
     */
    private LinkedList<ObjectItem> listOfItems = new LinkedList<>();
    /**
     * The id -1 entry whose songs are listed; every bound song row gets it as its parent, which
     * SongListRecyclerViewAdapter later reads for its header.
     */
    private StationBean parentLAst;
    /**
     * Static, so it is shared by every instance of this adapter and set from outside it.
     */
    public static boolean isPlayingAudio = false;

    public SearchRecyclerViewAdapter(List<StationBean> items, SearchFragment.OnListFragmentInteractionListener listener) {
        mListener = listener;
        mValues = items;
        ispisanoSongova = 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        listOfTypes.add(viewType);
        if (viewType == TYPE_SONG) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_song_item, parent, false);
            holder = new ViewHolderPlayingItem(view);
        } else if (viewType == TYPE_STATION) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_station_item, parent, false);
            holder = new ViewHolderList(view);
        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.textview_station_song_found_term, parent, false);
            holder = new ViewHolderTextViewStationAndSong(view);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Binding relies on listOfItems already being filled, since RecyclerView asks
        // getItemViewType for a position before it creates or binds a holder there.
        if (holder != null && position <= getItemCount()) {
            if (holder instanceof ViewHolderList) {
                final ViewHolderList hldr = (ViewHolderList) holder;
                // The holder type came from this row's kind, so the row here holds a StationBean.
                StationBean item = (StationBean) listOfItems.get(position).getV();
                hldr.mItem = item;
                hldr.mNumTrack.setText(String.valueOf(item.getTracks_counter()) + " tracks");
                hldr.mTime.setText(BasicParsing.parseMilliseconds(item.getTotal_duration()));
                hldr.mStationName.setText(item.getName());
                if (item.getImage() == null)
                    hldr.mImageView.setImageResource(R.drawable.undefined_image_station);
                else {
                    hldr.mImageView.setImageDrawable(item.getImage());
                }
                // The icon is set in both branches so a recycled holder never keeps the pause icon
                // of the station it showed before.
                if (isPlayingAudio && hldr.mItem.isSelected()) {
                    ((ImageButton) hldr.mView.findViewById(R.id.btnStationItemPlay)).setImageResource(R.drawable.btn_pause_opacity);
                } else {
                    ((ImageButton) hldr.mView.findViewById(R.id.btnStationItemPlay)).setImageResource(R.drawable.btn_play_opacity);
                }
                hldr.mView.findViewById(R.id.btnStationItemPlay).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mListener != null)
                            mListener.onListFragmentInteraction(hldr.mItem, hldr.mView.findViewById(R.id.btnStationItemPlay));

                    }
                });
                // Called when the user clicks the cover image
                hldr.mImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mListener != null)
                            mListener.onListFragmentInteraction(hldr.mItem, hldr.mImageView);
                    }
                });
            } else if (holder instanceof ViewHolderPlayingItem) {
                final ViewHolderPlayingItem hldr = (ViewHolderPlayingItem) holder;
                SongBean item = (SongBean) listOfItems.get(position).getV();
                hldr.mItem = item;
                hldr.tv_song_title.setText(item.getName());
                hldr.tv_time_song.setText(BasicParsing.parseMilliseconds(item.getDuration()));
                hldr.mItem.setItemParent(parentLAst);
                String artist;
                // The literal string "null", as it can come out of JSON, counts as no artist name,
                // so the lead artists' name is shown instead.
                if (!"null".equals(item.getArtist_name()))
                    artist = item.getArtist_name();
                else
                    artist = item.getLead_artists_name();
                hldr.tvNameAndAlbum.setText(artist + " - " + item.getAlbum_name());
                // Incremented on every bind, including rebinds of the same row, on top of the
                // count added while listOfItems was built.
                ispisanoSongova++;
                // Song rows are numbered from 1 after the stations. With mValues [-2, station,
                // station, -3, -1 with songs], the first song sits at position 4 and gets 4 - 2 -
                // 1 = 1.
                hldr.tv_number.setText(String.valueOf((position - ispisanoStanica - 1)));
                // Click Listener
                hldr.mView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mListener != null) {
                            mListener.onListFragmentInteraction(hldr.mItem);
                        }
                    }
                });
                // The colours are reset before the optional highlight, so a recycled holder loses
                // the highlight of a song that is no longer playing.
                changeColorToUnclickedHolder(hldr);
                if (hldr.mItem.isPlaying())
                    changeColorToClickedHolder(hldr);


            } else if (holder instanceof ViewHolderTextViewStationAndSong) {
                ViewHolderTextViewStationAndSong holdtv = (ViewHolderTextViewStationAndSong) holder;

                // The header at position 0 is the stations header and any other header is the
                // songs header. The term comes from mValues at the same index, which matches as
                // long as the song expansion comes after the headers.
                if (position == 0) {
                    holdtv.stationOrsong.setText("Stations");
                    holdtv.term.setText(mValues.get(position).getDescription().toString());
                    holdtv.nothingFound.setText("No stations found!");
                    // The empty-state text appears only when no station row was added while
                    // listOfItems was built.
                    if (ispisanoStanica == 0)
                        holdtv.nothingFound.setVisibility(View.VISIBLE);
                    else
                        holdtv.nothingFound.setVisibility(View.GONE);
                } else {
                    holdtv.stationOrsong.setText("Songs");
                    holdtv.term.setText(mValues.get(position).getDescription().toString());
                    holdtv.nothingFound.setText("No songs found!");
                    if (ispisanoSongova == 0)
                        holdtv.nothingFound.setVisibility(View.VISIBLE);
                    else
                        holdtv.nothingFound.setVisibility(View.GONE);
                }

            }
        }
    }

    /**
     * Marks the song row as playing: a clicked background with white text.
     */
    private void changeColorToClickedHolder(ViewHolderPlayingItem holder) {
        holder.linearLayout.setBackgroundResource(R.drawable.song_clicked_background);
        applyColor(Color.WHITE, holder);
    }

    /**
     * Restores the default background and black text for a song that is not playing.
     */
    private void changeColorToUnclickedHolder(ViewHolderPlayingItem holder) {
        holder.linearLayout.setBackgroundResource(R.drawable.song_unclicked_background);
        applyColor(Color.BLACK, holder);
    }

    /**
     * Applies one text colour to the number, artist-album, title and duration views together.
     */
    private void applyColor(int color, ViewHolderPlayingItem holder) {
        holder.tv_number.setTextColor(color);
        holder.tvNameAndAlbum.setTextColor(color);
        holder.tv_song_title.setTextColor(color);
        holder.tv_time_song.setTextColor(color);
    }


    /**
     * Besides mapping a position to a type, the first call builds listOfItems from mValues, so
     * later changes to mValues are not seen.
     */
    @Override
    public int getItemViewType(int position) {
        if (listOfItems.size() == 0) {
            for (int i = 0; i < mValues.size(); i++) {
                if (mValues.get(i).getId() == -1) {
                    parentLAst = mValues.get(i);
                    // Expands the songs entry into one row per song, in the entry's own order,
                    // through getSongByPosition.
                    for (int j = 0; j < mValues.get(i).getSongCount(); j++) {
                        ObjectItem ob = new ObjectItem("song", mValues.get(i).getSongByPosition(j));
                        listOfItems.add(ob);
                        ispisanoSongova++;
                    }
                } else if (mValues.get(i).getId() == -2) {
                    ObjectItem ob = new ObjectItem("header", null);
                    Log.d("ss", "header 1 create");
                    listOfItems.add(ob);
                } else if (mValues.get(i).getId() == -3) {
                    ObjectItem ob = new ObjectItem("header2", null);
                    Log.d("ss", "header 2 create");

                    listOfItems.add(ob);
                } else if (mValues.get(mValues.size() - 1).getId() != -1) {
                    Log.d("ss", "station");
                    ispisanoStanica++;
                    ObjectItem ob = new ObjectItem("station", mValues.get(i));
                    listOfItems.add(ob);
                } else {
                    // Every entry before the last (the songs entry) is a station, whichever row
                    // was requested first.
                    if (i < mValues.size() - 1) {
                        Log.d("ss", "station");
                        ispisanoStanica++;
                        ObjectItem ob = new ObjectItem("station", mValues.get(i));
                        listOfItems.add(ob);
                    } else {
                        Log.d("ss", "song");
                    }
                }
            }
        }
        // Any kind other than station, header or header2 is treated as a song row.
        return (listOfItems.get(position).getK() == "station" ? TYPE_STATION : listOfItems.get(position).getK() == "header" ? TYPE_STATION_TEXT_VIEW : (listOfItems.get(position).getK() == "header2" ? TYPE_SONG_TEXT_VIEW : TYPE_SONG));
    }

    /**
     * The songs entry is replaced by its songs, which gives size + songs - 1. For example,
     * [header, station, station, header2, songs entry with 5 songs] gives 5 + 5 - 1 = 9 rows. When
     * the last entry has no songs, the result is just the entry count.
     */
    @Override
    public int getItemCount() {
        if (mValues.size() == 0)
            return 0;
        else if (mValues.get(mValues.size() - 1).getSongCount() == 0)
            return mValues.size();
        else
            return mValues.size() + mValues.get(mValues.size() - 1).getSongCount() - 1;
    }

    /**
     * Holds the views of one station row plus the StationBean currently bound to it.
     */
    public class ViewHolderList extends RecyclerView.ViewHolder {

        public final View mView;
        public final TextView mStationName;
        public final TextView mTime;
        public final TextView mNumTrack;
        public final ImageView mImageView;
        public StationBean mItem;

        public ViewHolderList(View view) {
            super(view);
            mView = view;
            mStationName = view.findViewById(R.id.tvStationName);
            mTime = view.findViewById(R.id.tvTime);
            mNumTrack = view.findViewById(R.id.tvNumOfTracks);
            mImageView = view.findViewById(R.id.imageView);
        }

    }

    /**
     * Holds the views of one song row plus the SongBean bound to it, used by the click listener
     * and the highlight logic.
     */
    public class ViewHolderPlayingItem extends RecyclerView.ViewHolder {

        public final View mView;
        public final TextView tv_number;
        public final TextView tv_song_title;
        public TextView tv_set_artist;
        public final TextView tvNameAndAlbum;
        public final TextView tv_time_song;
        public final LinearLayout linearLayout;

        public SongBean mItem;

        public ViewHolderPlayingItem(View view) {
            super(view);
            mView = view;
            linearLayout = view.findViewById(R.id.linearLayoutPlayingItem);
            tv_number = view.findViewById(R.id.tvId);
            tv_song_title = view.findViewById(R.id.tv_song_title);
            tvNameAndAlbum = view.findViewById(R.id.tvArtistAndAlbum);
            tv_time_song = view.findViewById(R.id.tvTimeSong);
        }

    }

    /**
     * Holds the header row's views: a stations or songs title, the search term, and the
     * empty-result text.
     */
    public class ViewHolderTextViewStationAndSong extends RecyclerView.ViewHolder {

        public final View mView;
        public final TextView term;
        public final TextView stationOrsong;
        public final TextView nothingFound;

        public ViewHolderTextViewStationAndSong(View view) {
            super(view);
            mView = view;
            term = view.findViewById(R.id.tv_searching_term);
            stationOrsong = view.findViewById(R.id.tv_station_or_song_searching);
            nothingFound = view.findViewById(R.id.tv_nothing_found);
        }
    }
}
