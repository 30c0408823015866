/*
 * Renders the messages of one conversation in a RecyclerView. It uses a sent-message layout for
 * OUTPUT beans and a received-message layout for every other view type. The view type is the
 * ordinal of the bean's ChatType, so getItemViewType and onCreateViewHolder must agree on that
 * mapping. onBindViewHolder fills in the message and time, and hides the sender name for sent
 * messages and for consecutive messages from the same sender number. A default round contact
 * drawable is built once in the constructor and used when a contact photo cannot be loaded.
 */
package ch.lordaro.mtel.selfcare.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ch.lordaro.mtel.selfcare.R;
import ch.lordaro.mtel.selfcare.data.ChatBean;
import ch.lordaro.mtel.selfcare.data.enums.ChatType;
import ch.lordaro.mtel.selfcare.gui.GUIUtils;
import ch.lordaro.mtel.selfcare.gui.RoundImgWithRing;
import ch.lordaro.mtel.selfcare.util.DateTimeParsing;

import java.util.ArrayList;
import java.util.List;

public class ConversationListRVAdapter extends RecyclerView.Adapter<ConversationListRVAdapter.ViewHolder>{
    private Context context;
    private List<ChatBean> mChatBeanList = new ArrayList<>();
    private Drawable defaultContactDrawable;
    private DateTimeParsing dateTimeParsing;

    public ConversationListRVAdapter(Context context) {
        this.context = context;
        mChatBeanList = new ArrayList<>();
        defaultContactDrawable = getDefaultDrawable();
        dateTimeParsing = new DateTimeParsing(context);
    }

    public void setData(List<ChatBean> chatBeanList) {
        DLog("setData");
        // A non-empty list is kept by reference; a null or empty one empties the currently held
        // list in place.
        if (chatBeanList != null &&!chatBeanList.isEmpty()) {
            this.mChatBeanList = chatBeanList;
        } else {
            mChatBeanList.clear();
        }

        notifyDataSetChanged();
    }

    /**
     * Returns the held list itself, so changes made by the caller alter what the adapter shows
     * after the next notify.
     */
    public List<ChatBean> getData() {
        return this.mChatBeanList;
    }

    @Override
    public int getItemViewType(int position) {
        // -1 marks a null bean; onCreateViewHolder treats it like any type other than OUTPUT and
        // inflates the received row.
        int viewType = -1;
        ChatBean chatBean = mChatBeanList.get(position);

        if(chatBean != null) {
            viewType = chatBean.getChatType().ordinal();
        } else {
            //should not happen
            DLog("ERR-896");
        }

        return viewType;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        //Conversation items are rendered differently when the message is send or received
        View view;
        if(viewType == ChatType.OUTPUT.ordinal()) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_chat_send, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_chat_received, parent, false);
        }

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ChatBean chatBean = mChatBeanList.get(position);

        // Visibility is set on every bind because a recycled holder keeps the state of the row it
        // showed before.
        if(chatBean.getChatType() == ChatType.OUTPUT) {
            holder.tvName.setVisibility(View.GONE);
        } else {
            holder.tvName.setVisibility(View.VISIBLE);
        }

        holder.tvMessage.setText(chatBean.getMessage());
        // A send time of -1 means no timestamp and shows "-"; any other value is formatted by
        // DateTimeParsing.
        String dateString = "-";
        if(chatBean.getSent_on() != -1) {
            dateString = dateTimeParsing.getPrettyDateTimeFrom(chatBean.getSent_on());
        }
        holder.tvTime.setText(dateString);

        //don't display name if previous chat partner is the same
        if(position > 0) {
            ChatBean previouseChatBean = mChatBeanList.get(position - 1);
            // Sender numbers are compared ignoring case; in two consecutive messages from the same
            // number, the name shows only on the first.
            boolean isDuplicated = previouseChatBean.getSenderNumber().equalsIgnoreCase(chatBean.getSenderNumber());
            if(isDuplicated) {
                holder.tvName.setVisibility(View.GONE);
            }
        }
        // The name text is set even when the view is hidden; the trailing comma and space are part
        // of the displayed text.
        holder.tvName.setText(chatBean.getGroupName() + ", ");

        //no profile drawable is set in this view
        getDrawableLogic(chatBean);


    }


    /**
     * Loads the contact thumbnail unless the URI is null or "default", and falls back to the
     * shared default drawable when no bitmap comes back.
     */
    private Drawable getDrawableLogic(ChatBean chatBean) {
        Drawable imgDrawable = null;
        String photoThumbUri = chatBean.getPhotoThumbUri();
        if (photoThumbUri != null && !photoThumbUri.equals("default")) {
            Bitmap bImage = GUIUtils.getContactBitmapFromURI(context, photoThumbUri);
            if (bImage != null) {
                RoundImgWithRing roundImgWithRing = new RoundImgWithRing(bImage);
                imgDrawable = roundImgWithRing;
            }
        }

        //return default drawable if the profile picture has not been found
        if(imgDrawable == null){
            imgDrawable = defaultContactDrawable;
        }

        return imgDrawable;
    }

    /**
     * Decodes the default contact image and wraps it in a ring whose fill colour is picked once
     * per adapter, so every fallback avatar in one list shares that colour.
     */
    private Drawable getDefaultDrawable() {
        int img_drawable_id = R.drawable.default_contact_image_small;
        Bitmap bImage_default = BitmapFactory.decodeResource(context.getResources(), img_drawable_id);
        RoundImgWithRing roundImgWithRing_def = new RoundImgWithRing(bImage_default);
        roundImgWithRing_def.setFillColor(GUIUtils.getRandomColor());
        return roundImgWithRing_def;
    }


    @Override
    public int getItemCount() {
        // There is no placeholder row here; an empty list shows nothing.
        return mChatBeanList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView tvName;
        public final TextView tvMessage;
        public final TextView tvTime;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            tvName = view.findViewById(R.id.tvName_conv);
            tvMessage = view.findViewById(R.id.tvMessage_conv);
            tvTime = view.findViewById(R.id.tvTime_conv);
        }

        @Override
        public String toString() {
            return super.toString();
        }
    }


    private void DLog(String msg) {
    }
}
