/*
 * Feeds a RecyclerView with chat summaries, one row per ChatBean showing its group name, last
 * message and unread badge, or a single placeholder row when there are no chats. setData swaps the
 * backing list and triggers a full rebind. getItemCount, getItemViewType and onCreateViewHolder
 * agree on the empty case, so the placeholder holder is inflated instead of a chat row. Row taps
 * go to the OnChatEventListener given at construction. Default contact and group bitmaps are
 * decoded once in the constructor for the round avatar drawables.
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
import ch.lordaro.mtel.selfcare.fragments.contacts.ChatHistoryFragment;
import ch.lordaro.mtel.selfcare.gui.GUIUtils;
import ch.lordaro.mtel.selfcare.gui.RoundImgWithRing;

import java.util.ArrayList;
import java.util.List;

public class ChatListRVAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final int TYPE_ITEM = 0;
    /**
     * View type of the placeholder row; it only has to differ from the default type 0 that
     * super.getItemViewType gives chat rows.
     */
    private static final int EMPTY_VIEW = 97;


    private Context context;
    private List<ChatBean> mChatList = new ArrayList<>();
    private Bitmap bitmapDefContact, bitmapDefGroup;
    private ChatHistoryFragment.OnChatEventListener mChatEvent;
    private int mSelectedChatId;

    public ChatListRVAdapter(Context context, ChatHistoryFragment.OnChatEventListener mChatEvent) {
        this.context = context;
        this.mChatEvent = mChatEvent;

        // Decoded once here, so every avatar built by getDrawableLogic reuses these bitmaps
        // instead of decoding one per row.
        bitmapDefContact = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_contact_image_small);
        bitmapDefGroup = BitmapFactory.decodeResource(context.getResources(), R.drawable.contact_group_small);
    }

    public void setData(List<ChatBean> chatList) {
        // A non-empty list is kept by reference, so later changes the caller makes to it show up
        // after the next notify; a null or empty list empties whatever list is currently held, in
        // place.
        if (chatList != null &&!chatList.isEmpty()) {
            mChatList = chatList;
        } else {
            mChatList.clear();
        }
        // Full refresh, since neither positions nor differences between old and new data are
        // tracked.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // With zero chats the count is still 1; an empty list yields one row, which
        // getItemViewType marks as EMPTY_VIEW.
        return mChatList.size() > 0 ? mChatList.size() : 1; //make space for empty cell
    }

    @Override
    public int getItemViewType(int position) {
        // Every position gets the placeholder type while the list is empty; otherwise all chat
        // rows share the framework default type 0.
        return (mChatList.size() == 0) ? EMPTY_VIEW : super.getItemViewType(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        RecyclerView.ViewHolder holder;

        if (viewType == EMPTY_VIEW) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.empty_row, parent, false);
            holder = new EmptyViewHolder(view);
        } else {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_chat_item, parent, false);
            holder = new ViewHolder(view);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The placeholder holder has nothing to bind, so only chat rows are filled in.
        if(holder instanceof ViewHolder) {
            final ViewHolder myHolder = (ViewHolder) holder;

            if(mChatList.size() > 0) {
                final ChatBean chatBean = mChatList.get(position);
                if (chatBean != null) {
                    myHolder.mItem = chatBean;

                    myHolder.tvGroupName.setText(chatBean.getGroupName());
                    myHolder.tvMessage.setText(chatBean.getMessage());

                    // A new listener is set on every bind and captures this row's bean, so a
                    // recycled view reports the chat it currently shows, not an earlier one.
                    myHolder.mView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mChatEvent != null) {
                                mChatEvent.onChatClicked(chatBean);
                            }
                        }
                    });

                    int unreadCnt = chatBean.getUnreadMsg();
                    // A count of zero or less hides the badge with INVISIBLE, which keeps its
                    // space so the row does not shift; a count of 3 shows the text "3".
                    if (unreadCnt > 0) {
                        myHolder.tvBadge.setVisibility(View.VISIBLE);
                        myHolder.tvBadge.setText(unreadCnt + "");
                    } else {
                        myHolder.tvBadge.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Builds the avatar: a chat with more than two members gets the group bitmap on a filled ring;
     * otherwise the contact thumbnail is loaded from its URI unless that is null or "default". If
     * no drawable results, for example because the URI gives no bitmap, the default contact bitmap
     * with the same fill colour is used.
     */
    private Drawable getDrawableLogic(ChatBean chatBean) {
        Drawable imgDrawable = null;


        if(chatBean.getGroupCount() > 2) {
            RoundImgWithRing roundImgWithRing_def = new RoundImgWithRing(bitmapDefGroup);
            roundImgWithRing_def.setFillColor(-16407502);
            imgDrawable = roundImgWithRing_def;
        } else {
            String photoThumbUri = chatBean.getPhotoThumbUri();
            if (photoThumbUri != null && !photoThumbUri.equals("default")) {
                Bitmap bImage = GUIUtils.getContactBitmapFromURI(context, photoThumbUri);
                if (bImage != null) {
                    RoundImgWithRing roundImgWithRing = new RoundImgWithRing(bImage);
                    imgDrawable = roundImgWithRing;
                }
            }
        }
        //return default drawable if the profile picture has not been found
        if(imgDrawable == null){
            RoundImgWithRing roundImgWithRing_def = new RoundImgWithRing(bitmapDefContact);
            roundImgWithRing_def.setFillColor(-16407502);
            imgDrawable = roundImgWithRing_def;
        }

        return imgDrawable;
    }

    public class EmptyViewHolder extends RecyclerView.ViewHolder {
        public EmptyViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Caches the three text views of a chat row so binding does not look them up again; mItem
     * holds the bean bound last.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView tvGroupName;
        public final TextView tvMessage;
        public final TextView tvBadge;
        public ChatBean mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            tvGroupName = view.findViewById(R.id.tvGroupName_chat);
            tvMessage = view.findViewById(R.id.tvMessage_chat);
            tvBadge = view.findViewById(R.id.tvVoipBadge_chat);
        }

        @Override
        public String toString() {
            return super.toString();
        }
    }

    private void DLog(String msg) {
    }
}
