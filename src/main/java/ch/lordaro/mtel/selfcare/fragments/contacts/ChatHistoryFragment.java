/*
 * Shows stored chat conversations in a RecyclerView and passes the host activity's
 * OnChatEventListener to the list adapter. onAttach stores the listener and onCreate builds
 * ChatListRVAdapter around it. onCreateView binds that adapter and asks ChatClient for
 * conversations, and the fetch callback fills the adapter. forceGetData repeats the same load on
 * request.
 */
package ch.lordaro.mtel.selfcare.fragments.contacts;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ch.lordaro.mtel.selfcare.ChatClient;
import ch.lordaro.mtel.selfcare.R;
import ch.lordaro.mtel.selfcare.adapters.ChatListRVAdapter;
import ch.lordaro.mtel.selfcare.data.ChatBean;

import java.util.List;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnChatEventListener}
 * interface.
 */
public class ChatHistoryFragment extends Fragment {

    /**
     * Public and created in onCreate, so it is non-null from then on and reachable by outside
     * code.
     */
    public ChatListRVAdapter chatListRVAdapter;
    private RecyclerView recyclerView;

    OnChatEventListener mChatEvent;

    private void _________FRAGMENTS_METHODS__________() {
    }

    public static ChatHistoryFragment newInstance() {
        ChatHistoryFragment fragmentFirst = new ChatHistoryFragment();

        return fragmentFirst;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a context that lacks the listener fails at once with a RuntimeException.
        if(!(context instanceof OnChatEventListener)) {
            throw new RuntimeException(context.toString() + " must implement OnListFragmentInteractionListener");
        }
        mChatEvent = (OnChatEventListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing this field does not affect the adapter, which kept its own reference to the
        // listener in onCreate.
        mChatEvent = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initialization

        chatListRVAdapter = new ChatListRVAdapter(getContext(), mChatEvent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DLog("onCreateView");
        View mView = inflater.inflate(R.layout.fragment_chat_history, container, false);
        Context context = mView.getContext();
        recyclerView = mView.findViewById(R.id.rvChatHistory);


        // The adapter outlives the view, so a recreated view reuses the data already loaded until
        // the reload delivers new data.
        recyclerView.setAdapter(chatListRVAdapter);

        // Every view creation triggers a fresh load from ChatClient.
        getChatDataFromDB(context, "onCreateView");
        return mView;
    }

    public void forceGetData() {
        // Uses the attached host's context, so this is meant to be called while the fragment is
        // attached.
        getChatDataFromDB(getContext(),"forceGetData");
    }

    private void getChatDataFromDB(Context context, final String callSource) {
        DLog("getChatDataFromDB called by: " + callSource);
        ChatClient.getInstance().loadChatConversations(context, new ChatClient.OnChatConversationDataFetched() {
            @Override
            public void onChatConversationDataFetched(List<ChatBean> chatBeanList) {
                DLog("onChatConversationDataFetched");
                // A null or empty result keeps what the adapter already shows, so an empty store
                // never clears the list.
                if (chatBeanList != null && !chatBeanList.isEmpty()) {
                    chatListRVAdapter.setData(chatBeanList);
                }
            }
        });
    }

    private void _________OTHER_METHODS__________() {
    }

    private void DLog(String msg) {
    }

    /**
     * Host activities must implement this, as onAttach enforces, and the instance is passed to
     * ChatListRVAdapter.
     */
    public interface OnChatEventListener {
        void onChatClicked(ChatBean item);
    }

}
