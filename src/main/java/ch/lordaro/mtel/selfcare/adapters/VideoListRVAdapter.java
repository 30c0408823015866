/*
 * Feeds a RecyclerView with video rows, each showing a title, a year and a cover image loaded by
 * Picasso. setData replaces the adapter's own list and triggers a full rebind. The RecyclerView
 * then calls onCreateViewHolder to inflate rows and onBindViewHolder to fill each row from the
 * list at that position. Tapping a row passes its video to the hosting activity, but only when the
 * context given to the constructor is an MNetFilmActivity.
 */
package ch.lordaro.mtel.selfcare.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ch.lordaro.mtel.selfcare.R;
import ch.lordaro.mtel.selfcare.activities.MNetFilmActivity;
import ch.lordaro.mtel.selfcare.data.VideoBean;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class VideoListRVAdapter extends RecyclerView.Adapter<VideoListRVAdapter.ViewHolder> {

    /**
     * Owned by the adapter: setData either clears it or swaps in a fresh copy, so the caller's
     * list object is not held here.
     */
    private List<VideoBean> mVideoList = new ArrayList<>();
    private Context context;

    public VideoListRVAdapter(Context context){
        this.context = context;
    }

    /**
     * A null or empty argument empties the current list in place. Otherwise the elements are
     * copied into a new ArrayList, so later changes to the caller's list do not show until setData
     * is called again.
     */
    public void setData(List<VideoBean> videoList){
        DLog("setData");
        if(videoList == null || videoList.isEmpty()){
            mVideoList.clear();
        }else {
            mVideoList = new ArrayList<>();
            mVideoList.addAll(videoList);
        }
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_search_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final VideoBean videoBean = mVideoList.get(position);
        holder.mItem = videoBean;

        holder.tvTitle.setText(videoBean.getTitle());
        holder.tvYear.setText(videoBean.getYear());
        // The cover URL is a fixed thumbnail prefix followed by the bean's cover value.
        String coverUrl = "http://www.netfilm.tv/covers/thumbs/"+holder.mItem.getCover();

        // The null check covers row layouts that lack the cover view. The placeholder drawable
        // shows until Picasso finishes loading.
        if (holder.ivCover != null) {
            Picasso.with(holder.ivCover.getContext())
                    .load(coverUrl)
                    .placeholder(R.drawable.ic_netfilm)
                    .into(holder.ivCover);
        }

        // The listener reads holder.mItem when the row is tapped. With any other context type the
        // tap does nothing.
        holder.mView.setOnClickListener(v -> {
            if (context instanceof MNetFilmActivity) {
                ((MNetFilmActivity) context).onVideoItemClicked(holder.mItem);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mVideoList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView tvTitle;
        public final TextView tvYear;

        public final ImageView ivCover;

        public VideoBean mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;

            tvTitle = view.findViewById(R.id.tvTitleRowSearch);
            tvYear = view.findViewById(R.id.tvYearRowSearch);

            ivCover = view.findViewById(R.id.ivCoverRowSearch);
        }

        @Override
        public String toString() {
            return super.toString();
        }
    }

    private void DLog(String msg){
    }
}
