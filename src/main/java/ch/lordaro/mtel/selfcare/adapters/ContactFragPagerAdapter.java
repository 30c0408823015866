/*
 * Supplies the three tabs of the contacts screen to a ViewPager: chats at position 0, call history
 * at 1 and contacts at 2. getItem creates a new fragment for a position and getPageTitle returns
 * the matching tab label from string resources. The chat tab's fragment is stored in chatFragment
 * both when getItem creates it and when instantiateItem returns it, so getChatFragment can reach
 * it. Before page 0 has been instantiated, getChatFragment returns null.
 */
package ch.lordaro.mtel.selfcare.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import ch.lordaro.mtel.selfcare.R;
import ch.lordaro.mtel.selfcare.fragments.contacts.ChatHistoryFragment;
import ch.lordaro.mtel.selfcare.fragments.contacts.ContactsFragment;
import ch.lordaro.mtel.selfcare.fragments.contacts.VoipHistoryFragment;

public class ContactFragPagerAdapter extends FragmentPagerAdapter {
    /**
     * Must match the positions handled in getItem and getPageTitle.
     */
    private static int NUM_ITEMS = 3;
    private Context context;
    private ChatHistoryFragment chatFragment;

    public ContactFragPagerAdapter(Context context, FragmentManager fragmentManager) {
        super(fragmentManager);
        this.context = context;
    }

    @Override
    public int getCount() {
        return NUM_ITEMS;
    }

    public Fragment getChatFragment() {
        return chatFragment;
    }

    /**
     * A page the FragmentManager still holds (after recreation, or for a new adapter) is reused
     * without getItem, so the chat fragment is taken from here as well.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Object item = super.instantiateItem(container, position);
        if (position == 0) {
            chatFragment = (ChatHistoryFragment) item;
        }
        return item;
    }

    @Override
    public Fragment getItem(int position) {
        // A position outside 0 to 2 matches no case and returns null.
        Fragment myFragment = null;
        switch (position) {
            case 0:
                chatFragment = ChatHistoryFragment.newInstance();
                myFragment = chatFragment;
                break;
            case 1:
                myFragment = VoipHistoryFragment.newInstance();
                break;
            case 2:
                myFragment = ContactsFragment.newInstance();
                break;
        }
        return myFragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        String tabTitle;
        // Any position other than 0 or 1 gets the contacts title.
        if(position == 0) {
            tabTitle = context.getResources().getString(R.string.tabChats);
        } else if(position == 1) {
            tabTitle = context.getResources().getString(R.string.tabCallHistory);
        } else {
            tabTitle = context.getResources().getString(R.string.tabContacts);
        }
        return tabTitle;
    }
}
