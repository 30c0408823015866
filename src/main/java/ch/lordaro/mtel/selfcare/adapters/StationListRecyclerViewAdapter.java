/*
 * Displays station rows, plus a "view all stations" row for any entry whose id is -1. Taps on a
 * station's play button or cover go to OnListFragmentInteractionListener together with the tapped
 * view, and a tap on the view-all row goes to OnClickFragmentListener. setmValues swaps the list
 * and redraws everything, and getClickedItem returns the id of the station whose cover was tapped
 * last, as a string.
 */
package ch.lordaro.mtel.selfcare.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import ch.lordaro.mtel.selfcare.R;
import ch.lordaro.mtel.selfcare.data.StationBean;
import ch.lordaro.mtel.selfcare.interfaces.OnClickFragmentListener;
import ch.lordaro.mtel.selfcare.interfaces.OnListFragmentInteractionListener;

import java.util.List;

public class StationListRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    /**
     * View type codes; the view-all row is picked by id -1 rather than by position.
     */
    private static int TYPE_FOOTER = 2, TYPE_STATION = 1;
    /**
     * Static and shared across instances; when it is true, the selected station shows a pause
     * icon.
     */
    public static boolean isPlayingAudio = false;
    public static boolean isSelected = false;
    private final OnListFragmentInteractionListener mListener;
    /**
     * Id of the last station whose cover was tapped, stored as text; it stays null until the first
     * cover tap.
     */
    private String clickedItem;
    private final OnClickFragmentListener mClickListener;
    private List<StationBean> mValues;

    public StationListRecyclerViewAdapter(List<StationBean> items, OnListFragmentInteractionListener listener, OnClickFragmentListener listenerTV) {
        mValues = items;
        mListener = listener;
        mClickListener = listenerTV;
    }

    /**
     * Replaces the whole list and rebinds every row through notifyDataSetChanged.
     */
    public void setmValues(List<StationBean> items) {
        mValues = items;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        if (viewType == TYPE_STATION) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_station_item, parent, false);
            holder = new ViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.textview_view_all_stations, parent, false);
            holder = new ViewHolderFooter(view);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder hold, int position) {
        if (hold instanceof ViewHolder) {
            final ViewHolder holder = (ViewHolder) hold;
            holder.mItem = mValues.get(position);
            holder.mTime.setText(mValues.get(position).getTotal_duration_str());
            holder.mNumTrack.setText(mValues.get(position).getTracks_counter() + " tracks");
            holder.mStationName.setText(mValues.get(position).getName());
            // Full opacity is restored on every bind, so a recycled row does not keep an alpha set
            // elsewhere on the image.
            holder.mImageView.setAlpha(1f);
            holder.mImageView.setImageDrawable(mValues.get(position).getImage());
            // Both branches set the icon so a recycled row drops the pause icon of its previous
            // station.
            if (isPlayingAudio && holder.mItem.isSelected()) {
                ((ImageButton) holder.mView.findViewById(R.id.btnStationItemPlay)).setImageResource(R.drawable.btn_pause_opacity);
            } else {
                ((ImageButton) holder.mView.findViewById(R.id.btnStationItemPlay)).setImageResource(R.drawable.btn_play_opacity);
            }
            // Called when the user clicks the Play button
            holder.mView.findViewById(R.id.btnStationItemPlay).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != mListener)
                        mListener.onListFragmentInteraction(holder.mItem, holder.mView.findViewById(R.id.btnStationItemPlay));

                }
            });
            // Called when the user clicks the cover image
            holder.mImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != mListener)
                        mListener.onListFragmentInteraction(holder.mItem, holder.mImageView);
                    // Recorded after the listener call, so the listener still sees the previous
                    // value through getClickedItem.
                    clickedItem = holder.mItem.getId() + "";
                }
            });
        } else {
            final ViewHolderFooter holder = (ViewHolderFooter) hold;
            // The view-all text is made visible on every bind of the footer.
            holder.tvViewAllStations.setVisibility(View.VISIBLE);
            holder.tvViewAllStations.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mClickListener.onListFragmentInteraction((TextView) holder.mView.findViewById(R.id.tvViewAllStations));
                }
            });

        }
    }

    public String getClickedItem() {
        return clickedItem;
    }


    @Override
    public int getItemCount() {
        return mValues.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Any entry with id -1 becomes the view-all row wherever it appears, and every other entry
        // becomes a station row.
        return (mValues.get(position).getId() == -1 ? TYPE_FOOTER : TYPE_STATION);
    }

    /**
     * Holds the view-all row and its tappable text.
     */
    public class ViewHolderFooter extends RecyclerView.ViewHolder {

        public final View mView;
        public final TextView tvViewAllStations;

        public ViewHolderFooter(View view) {
            super(view);
            mView = view;
            tvViewAllStations = view.findViewById(R.id.tvViewAllStations);
        }

    }

    /**
     * Holds the views of one station row and the StationBean bound to it, which the click
     * listeners pass on.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        public final View mView;
        public final TextView mStationName;
        public final TextView mTime;
        public final TextView mNumTrack;
        public final ImageView mImageView;
        public StationBean mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mStationName = view.findViewById(R.id.tvStationName);
            mTime = view.findViewById(R.id.tvTime);
            mNumTrack = view.findViewById(R.id.tvNumOfTracks);
            mImageView = view.findViewById(R.id.imageView);
        }

        @Override
        public String toString() {
            // Adds the displayed station name to the default holder description.
            return super.toString() + " '" + mStationName.getText() + "'";
        }
    }

    private void DLog(String m) {
    }
}
