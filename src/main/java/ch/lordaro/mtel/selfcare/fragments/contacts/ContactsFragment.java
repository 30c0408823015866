/*
 * Lists the contacts from ContactsClient that a server check reports as registered, with a search
 * box that filters the list while the user types. All contact numbers are sent in one JSON array
 * to request_CHEK_NUM_REG. Its callback flags each matching ContactBean and gives only the matches
 * to the adapter. The search EditText drives the adapter's Filter and shows or hides a cancel
 * icon, and removeSearchFocus hides the keyboard and takes focus away from the field. The host
 * activity must implement OnContactEventListener, which is handed to the adapter.
 */
package ch.lordaro.mtel.selfcare.fragments.contacts;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import ch.lordaro.mtel.selfcare.ContactsClient;
import ch.lordaro.mtel.selfcare.R;
import ch.lordaro.mtel.selfcare.adapters.ContactsListRVAdapter;
import ch.lordaro.mtel.selfcare.data.ContactBean;
import ch.lordaro.mtel.selfcare.util.BasicUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnContactEventListener}
 * interface.
 */
public class ContactsFragment extends Fragment {

    private ContactsListRVAdapter contactsListRVAdapter;
    private RecyclerView recyclerView;

    private ImageView ivCancelSearch;
    private EditText etSearchInput;

    /**
     * Set in onAttach and cleared in onDetach; the adapter keeps the reference it received in
     * onCreate.
     */
    private OnContactEventListener mContactEvent;

    private void _________FRAGMENTS_METHODS__________() {
    }

    public static ContactsFragment newInstance() {
        ContactsFragment fragmentFirst = new ContactsFragment();

        return fragmentFirst;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that lacks the listener fails at attach time with a RuntimeException.
        if (!(context instanceof OnContactEventListener)) {
            throw new RuntimeException(context.toString() + " must implement OnListFragmentInteractionListener");
        }
        mContactEvent = (OnContactEventListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mContactEvent = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initialization

        contactsListRVAdapter = new ContactsListRVAdapter(getContext(), mContactEvent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DLog("onCreateView");
        View mView = inflater.inflate(R.layout.fragment_contacts, container, false);
        Context context = mView.getContext();
        recyclerView = mView.findViewById(R.id.rvContacts);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));

        recyclerView.setAdapter(contactsListRVAdapter);

        ivCancelSearch = mView.findViewById(R.id.ivCancelSearch);

        etSearchInput = mView.findViewById(R.id.etSearchInput);
        // Cleared before the watcher is attached, so this reset starts no filter pass.
        etSearchInput.setText("");
        etSearchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence cs, int start, int before, int count) {
                String inputText = cs.toString();

                // Any non-empty text shows the cancel icon. Empty text hides it but is still
                // passed to the filter below, so the list is filtered with an empty query.
                if (inputText != null && inputText.length() > 0) {
                    ivCancelSearch.setVisibility(View.VISIBLE);
                } else {
                    ivCancelSearch.setVisibility(View.INVISIBLE);
                }

                if (contactsListRVAdapter != null)
                    contactsListRVAdapter.getFilter().filter(inputText);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Starts hidden to match the empty search box.
        ivCancelSearch.setVisibility(View.INVISIBLE);
        ivCancelSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires onTextChanged, which hides this icon and filters again
                // with an empty query.
                etSearchInput.setText("");
                removeSearchFocus();
            }
        });

        // Runs before the first load so the screen opens with no focus on the search field and no
        // keyboard.
        removeSearchFocus();
        getAndUpdateMTelRegContacts();

        return mView;
    }

    private void removeSearchFocus() {
        // hideKeyboard needs an activity, so it is skipped when the fragment is not attached.
        if (getActivity() != null)
            BasicUtils.hideKeyboard(getActivity());

        // Switching focusability off and back on makes the EditText give up its current focus
        // while it can still be tapped later.
        etSearchInput.setFocusableInTouchMode(false);
        etSearchInput.setFocusable(false);
        etSearchInput.setFocusableInTouchMode(true);
        etSearchInput.setFocusable(true);
    }

    private void getAndUpdateMTelRegContacts() {
        // Each number is sent as stored, and a number that appears on several contacts is sent
        // once per contact.
        JSONArray myContNumList = new JSONArray();
        final List<ContactBean> contactBeanList = ContactsClient.getInstance().getContactList();
        for (ContactBean contactBean : contactBeanList) {
            myContNumList.put(contactBean.getNumber());
        }

        // Filled inside the callback. It is final so the anonymous listener can use it.
        final List<ContactBean> mTelContactBeanList = new ArrayList<>();

        ContactsClient.getInstance().request_CHEK_NUM_REG(myContNumList, new ContactsClient.OnResponse_CHEK_NUM_REG() {
            @Override
            public void onResponse_CHEK_NUM_REG(ArrayList<String> regNumList) {
                // A null response leaves mTelContactBeanList empty, so the adapter is given an
                // empty list and any contacts shown before disappear.
                if (regNumList != null) {
                    DLog("onResponse_CHEK_NUM_REG - cnt: " + regNumList.size());
                    for (ContactBean contactBean : contactBeanList) {
                        if (isMtelContact(contactBean, regNumList)) {
                            // This flags the very ContactBean objects in the list returned by
                            // getContactList, so any other holder of those objects sees the mark
                            // too.
                            contactBean.setMTELContact(true);
                            mTelContactBeanList.add(contactBean);
                        }
                    }
                } else {
                    DLog("onResponse_CHEK_NUM_REG - NO DATA");
                }

                // Runs on both branches, so each response replaces the adapter data.
                contactsListRVAdapter.setData(mTelContactBeanList);
            }
        });
    }

    /**
     * Linear, case-insensitive comparison of the contact's number with every registered number;
     * null entries are skipped and a null contact gives false. For example, with regNumList ["a1",
     * "B2"], a contact number "b2" matches on the second entry. Each response costs contacts times
     * registered numbers comparisons.
     */
    private boolean isMtelContact(ContactBean contactBean, ArrayList<String> regNumList) {
        boolean inList = false;
        if (contactBean != null) {
            for (String regNumber : regNumList) {
                if (regNumber != null && regNumber.equalsIgnoreCase(contactBean.getNumber())) {
                    inList = true;
                    break;
                }
            }
        }
        return inList;
    }

    private void _________OTHER_METHODS__________() {
    }

    private void DLog(String msg) {
    }


    /**
     * The host must implement all three callbacks; onAttach rejects any context that does not.
     */
    public interface OnContactEventListener {
        void onContactClicked(ContactBean item);
        void onContactVoipClicked(ContactBean contactBean);
        void onContactChatClicked(ContactBean contactBean);
    }

}
