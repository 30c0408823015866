/*
 * Lists contacts in a RecyclerView and narrows them by name through the Filterable interface.
 * mContactsList holds the full set passed to setData, and mFilteredContactsList holds the rows
 * actually shown. Both start as the same list, and the filter replaces only the second. Taps on a
 * row and on its chat and voice icons go to the OnContactEventListener with the bound contact.
 * When the shown list is empty, a single placeholder row is displayed instead.
 */
package ch.lordaro.mtel.selfcare.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.lordaro.mtel.selfcare.R;
import ch.lordaro.mtel.selfcare.data.ContactBean;
import ch.lordaro.mtel.selfcare.fragments.contacts.ContactsFragment;

import java.util.ArrayList;
import java.util.List;

public class ContactsListRVAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable{
    private static final int EMPTY_VIEW = 98;

    private Context context;
    private List<ContactBean> mContactsList = new ArrayList<>();
    /**
     * Read by getItemCount, getItemViewType and onBindViewHolder; it may be the same object as
     * mContactsList or a list produced by the filter.
     */
    private List<ContactBean> mFilteredContactsList = new ArrayList<>();
    private ContactsFragment.OnContactEventListener mContactEvent;
    private Filter newFilter;


    public ContactsListRVAdapter(Context context, ContactsFragment.OnContactEventListener mContactEvent) {
        this.context = context;
        this.mContactEvent = mContactEvent;
    }

    public void setData(List<ContactBean> contactsList) {
        if (contactsList != null && !contactsList.isEmpty()) {
            // Both fields point to the same list, so new data drops any earlier filter result
            // until the filter runs again.
            this.mContactsList = contactsList;
            this.mFilteredContactsList = contactsList;
        } else {
            // Clears in place; when both fields refer to the same object, that one list is simply
            // cleared twice.
            mContactsList.clear();
            mFilteredContactsList.clear();
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // An empty shown list still yields one row for the placeholder; a filter that matches
        // nothing leaves a count of 1.
        return mFilteredContactsList.size() > 0 ? mFilteredContactsList.size() : 1; //make space for empty cell
    }

    @Override
    public int getItemViewType(int position) {
        return (mFilteredContactsList.size() == 0) ? EMPTY_VIEW : super.getItemViewType(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids follow row positions rather than particular
        // contacts.
        return position;
    }

    @Override
    public Filter getFilter() {

        Log.d("DTag", "begin getFilter");
        // Created lazily and then reused, so every caller shares one Filter whose results land in
        // this adapter.
        if (newFilter == null) {
            newFilter = new Filter() {

                @Override
                protected void publishResults(CharSequence constraint,
                                              Filter.FilterResults results) {
                    Log.d("DTag", "publishResults");

                    // Called on the UI thread after performFiltering; the shown list is replaced
                    // as a whole and every row is rebound.
                    mFilteredContactsList = (List<ContactBean>) results.values;
                    notifyDataSetChanged();

                }

                // Filter runs this on a worker thread; it builds a new list for a match and leaves
                // mContactsList itself unchanged.
                @Override
                protected Filter.FilterResults performFiltering(
                        CharSequence filterText) {
                    Log.d("DTag", "performFiltering");
                    Filter.FilterResults results = new Filter.FilterResults();
                    // Empty or null text restores the full set, the very same list object as
                    // mContactsList.
                    if ((filterText == null) || (filterText.length() == 0)) {
                        results.values = mContactsList;
                        results.count = mContactsList.size();
                    }
                    else {
                        // Case-insensitive substring match on the full name: text "MI" becomes
                        // "mi" and matches any name containing "mi", "Mi" or "MI". Matches keep
                        // their original order.
                        String s = filterText.toString().toLowerCase();
                        List<ContactBean> filterResultsData = new ArrayList<>();
                        for (ContactBean contactBean : mContactsList)
                        {
                            if (contactBean.getFullName().toLowerCase().contains(s))
                            {
                                filterResultsData.add(contactBean);
                            }
                        }
                        results.count = filterResultsData.size();
                        results.values = filterResultsData;
                    }
                    return results;
                }
            };
        }
        Log.d("DTag", "end getFilter");
        return newFilter;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        RecyclerView.ViewHolder holder;

        if (viewType == EMPTY_VIEW) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.empty_row_contacts, parent, false);
            holder = new EmptyViewHolder(view);
        } else {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_contact_item, parent, false);
            holder = new ViewHolder(view);
        }

        return holder;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if(holder instanceof ViewHolder) {
            final ViewHolder myHolder = (ViewHolder) holder;

            // Only regular rows reach this point, and those exist only while mFilteredContactsList
            // is non-empty.
            final ContactBean contactBean = mFilteredContactsList.get(position);
            myHolder.mItem = contactBean;
            myHolder.tvFullName.setText(contactBean.getFullName());

            // All three listeners are set again on every bind and capture this row's contact, so a
            // recycled view never reports the previous contact.
            myHolder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mContactEvent != null) {
                        mContactEvent.onContactClicked(contactBean);
                    }
                }
            });

            myHolder.ivChat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mContactEvent != null) {
                        mContactEvent.onContactChatClicked(contactBean);
                    }
                }
            });

            myHolder.ivVoice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mContactEvent != null) {
                        mContactEvent.onContactVoipClicked(contactBean);
                    }
                }
            });

            // The chat and voice icons show only for contacts flagged by isMTELContact. INVISIBLE
            // keeps the container's space, so other rows keep the same layout.
            if(contactBean.isMTELContact()) {
                myHolder.llChatVoiceContainer.setVisibility(View.VISIBLE);
            } else {
                myHolder.llChatVoiceContainer.setVisibility(View.INVISIBLE);
            }
        }
    }

    public class EmptyViewHolder extends RecyclerView.ViewHolder {
        public EmptyViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Caches the row's name text, chat and voice icons and their container; mItem holds the
     * contact bound last.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView tvFullName;
        public final ImageView ivChat;
        public final ImageView ivVoice;
        public final LinearLayout llChatVoiceContainer;
        public ContactBean mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            llChatVoiceContainer = view.findViewById(R.id.llChatVoiceContainer);
            tvFullName = view.findViewById(R.id.tvName_cont);
            ivChat = view.findViewById(R.id.ivChat_cont);
            ivVoice = view.findViewById(R.id.ivVoice_cont);
        }

        @Override
        public String toString() {
            return super.toString();
        }
    }

    private void DLog(String msg) {
    }
}
