/*
 * Lists call-history entries in a RecyclerView, with a direction icon, a name, a number and a
 * formatted date on each row. When the list is empty, the adapter reports one item of type
 * EMPTY_VIEW, so onCreateViewHolder inflates a single placeholder row instead of leaving the view
 * blank. setData stores the new list and forces a full rebind. A tap on a real row is passed to
 * the listener given to the constructor.
 */
package ch.lordaro.mtel.selfcare.adapters;

import android.content.Context;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ch.lordaro.mtel.selfcare.R;
import ch.lordaro.mtel.selfcare.data.VoipBean;
import ch.lordaro.mtel.selfcare.fragments.contacts.VoipHistoryFragment;
import ch.lordaro.mtel.selfcare.util.DateTimeParsing;

import java.util.ArrayList;
import java.util.List;

public class VoipListRVAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Any value works here as long as it differs from the default type 0, which
     * super.getItemViewType returns for real rows.
     */
    private static final int EMPTY_VIEW = 99;
    private List<VoipBean> mVoipList = new ArrayList<>();
    private VoipHistoryFragment.OnVoipEventListener mVoipEvent;
    private Context context;
    private DateTimeParsing dateTimeParsing;
    /**
     * Read once from resources in the constructor and used for every entry that has no full name.
     */
    private String unknownContactName;

    public VoipListRVAdapter(Context context, VoipHistoryFragment.OnVoipEventListener listener) {
        this.context = context;
        mVoipEvent = listener;
        dateTimeParsing = new DateTimeParsing(context);
        unknownContactName = context.getResources().getString(R.string.contactUnknownName);
    }

    /**
     * A null or empty argument clears the current list. Otherwise the caller's list object is kept
     * by reference rather than copied.
     */
    public void setData(List<VoipBean> voipList) {
        if (voipList == null || voipList.isEmpty()) {
            mVoipList.clear();
        } else {
            mVoipList = voipList;
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // An empty list still counts as one item, the placeholder row. Two entries give 2 and no
        // placeholder.
        return mVoipList.size()> 0 ? mVoipList.size(): 1;
    }

    @Override
    public int getItemViewType(int position) {
        return mVoipList.size() == 0 ? EMPTY_VIEW : super.getItemViewType(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        if(viewType == EMPTY_VIEW){
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.empty_row_voip, parent,
                    false);
            viewHolder = new EmptyViewHolder(view);
        } else{
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_voip_item, parent,
                    false);
            viewHolder = new ViewHolder(view);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Only real rows are filled. The placeholder holder carries no data and is left as
        // inflated.
        if(holder instanceof ViewHolder) {
            final ViewHolder myHolder = (ViewHolder) holder;
            final VoipBean voipBean = mVoipList.get(position);
            // Null entries are left unbound.
            if (voipBean == null) return;
            myHolder.mItem = voipBean;
            // A missing name falls back to the unknown-contact string, and a missing number or
            // date shows a dash.
            String fullName;
            if(voipBean.getFullName()!=null)fullName = voipBean.getFullName();
            else fullName = unknownContactName;
            String number;
            if(voipBean.getNumber()!=null)number = voipBean.getNumber();
            else number = "-";
            String dateStr;
            if(voipBean.getDate()!=null)dateStr = dateTimeParsing.getPrettyDateTime2From(voipBean.getDate());
            else dateStr = "-";
            myHolder.tvName.setText(fullName);
            myHolder.tvNumber.setText(number);
            myHolder.tvDate.setText(dateStr);
            myHolder.mView.setOnClickListener(v -> {
                if (mVoipEvent != null) {
                    mVoipEvent.onVoipClicked(voipBean);
                }
            });
            int callTypeResID;
            // The call type is matched ignoring case. CALL_TYPE_IN and CALL_TYPE_OUT pick their
            // own arrows, and any other value gets the missed-call arrow.
            if (voipBean.getCallType().equalsIgnoreCase("CALL_TYPE_IN")) {
                callTypeResID = R.drawable.call_in_arrow;
            } else if (voipBean.getCallType().equalsIgnoreCase("CALL_TYPE_OUT")) {
                callTypeResID = R.drawable.call_out_arrow;
            } else {
                callTypeResID = R.drawable.call_missed_arrow;
            }
            // AppCompatResources resolves the chosen drawable through the context stored by the
            // constructor.
            myHolder.ivCallType.setImageDrawable(AppCompatResources.getDrawable(context, callTypeResID));
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final ImageView ivCallType;
        public final TextView tvName;
        public final TextView tvNumber;
        public final TextView tvDate;
        public VoipBean mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            ivCallType = view.findViewById(R.id.ivCallType_voip);
            tvName = view.findViewById(R.id.tvName_voip);
            tvNumber = view.findViewById(R.id.tvNumber_voip);
            tvDate = view.findViewById(R.id.tvDate_voip);
        }

        @Override
        public String toString() {
            return super.toString();
        }
    }

    /**
     * Holds the placeholder row. It has no fields because onBindViewHolder skips it.
     */
    public class EmptyViewHolder extends RecyclerView.ViewHolder {

        public EmptyViewHolder(View itemView) {
            super(itemView);

        }
    }

    private void DLog(String msg){
    }
}
