/*
 * Lists the user's tariff plans as a single-choice radio list backed by the TariffData singleton's
 * user plan list. The adapter's selectedIndex alone decides which radio is checked; it is set from
 * TariffData's active plan position on creation and on each rebuild. For prepaid users a tap marks
 * the tapped plan as the only active bean or clears it, then passes that position, or -1, to the
 * adapter. Radios are drawn disabled for postpaid users and for the plan TariffData reports active
 * by id. updatePlanAdapter rebuilds the adapter on the UI thread.
 */
package ch.lordaro.mtel.selfcare.fragments.selfcare;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import ch.lordaro.mtel.selfcare.MTelClient;
import ch.lordaro.mtel.selfcare.R;
import ch.lordaro.mtel.selfcare.data.TariffData;
import ch.lordaro.mtel.selfcare.data.TariffPlanBean;

import java.util.List;
import java.util.Map;

public class TariffFragmentPlan extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * Application context from onCreateView, handed to the adapter for inflating rows.
     */
    private Context context = null;
    private View mainView = null;

    private ListView lv_tariff_plan;
    /**
     * Created in onCreateView and replaced by updatePlanAdapter; onItemClick updates its
     * selectedIndex.
     */
    private MyListAdapter planAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Without a container no list is built, so no row clicks can reach onItemClick.
        if (container == null) {
            return null;
        }

        context = getActivity().getApplicationContext();

        mainView = inflater.inflate(R.layout.fragment_tariff_plan, container, false);

        lv_tariff_plan = mainView.findViewById(R.id.lv_tariff_plan);

        planAdapter = new MyListAdapter(context, R.layout.row_tariff_plan,
                TariffData.getInstance().getTariffPlanBeanList_USER());

        lv_tariff_plan.setAdapter(planAdapter);

        // Any value that matches no row position, such as -1, leaves every radio unchecked.
        int activePos = TariffData.getInstance().getActivePlanPosition();

        planAdapter.setSelectedIndex(activePos);

        lv_tariff_plan.setOnItemClickListener(this);

        return mainView;
    }

    @Override
    public void onAttach(Context context) {

        DLog("onAttach");
        super.onAttach(context);
    }

    // Update the listview with new values (radiobtn behaviour managed inside adapter)
    public void updatePlanAdapter() {

        DLog("updatePlanAdapter");

        // Runs on the UI thread so it can be called from background work. It needs the fragment
        // attached and onCreateView to have set lv_tariff_plan.
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {

                planAdapter = null;
                planAdapter = new MyListAdapter(context, R.layout.row_tariff_plan,
                        TariffData.getInstance().getTariffPlanBeanList_USER());

                lv_tariff_plan.setAdapter(planAdapter);

                // The checked row is read again from TariffData, so any selection that exists only
                // in the old adapter is dropped.
                int activePos = TariffData.getInstance().getActivePlanPosition();

                planAdapter.setSelectedIndex(activePos);
                planAdapter.notifyDataSetChanged();
            }
        });
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    private void _____________OTHER_____________() {}
    ///////////////////////////////////////////////////////////////////////////////////////

    // Handle radio selection toggling
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Assumes the row position matches the index in the user plan list, since the adapter
        // shows that list in order.
        TariffPlanBean tpBean = TariffData.getInstance().getTariffPlanBeanList_USER().get(position);

        boolean isPostpaid = MTelClient.isPrepaid() == false;

        if (! isPostpaid) { // do nothing for postpaid

            int selPos;

            // Tapping the already active plan deactivates it and unchecks every radio through
            // selectedIndex -1.
            if (tpBean.getActive() ) {
                selPos = -1;
                tpBean.setActive(false);
            } else {
                selPos = position;

                // Clears every bean before activating the tapped one, so at most one plan stays
                // active. For example, tapping row 2 while row 0 is active leaves only row 2
                // active and gives selPos 2.
                for (TariffPlanBean tpBeanB : TariffData.getInstance().getTariffPlanBeanList_USER()) {
                    tpBeanB.setActive(false);
                }

                TariffData.getInstance().getTariffPlanBeanList_USER().get(position).setActive(true);
            }

            // Only selectedIndex changes the radios; notifyDataSetChanged redraws every row so the
            // old check disappears.
            planAdapter.setSelectedIndex(selPos);
            planAdapter.notifyDataSetChanged();
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    private void _____________CLASSES_____________() {}
    private class MyListAdapter extends BaseAdapter {

        Context context;
        int layoutResourceId;
        List<TariffPlanBean> rowItems = null;
        /**
         * -1 means no row is checked; getView compares it with each position.
         */
        int selectedIndex = -1;

        public MyListAdapter(Context context, int layoutResourceId, List<TariffPlanBean> items) {
            this.context = context;
            this.layoutResourceId = layoutResourceId;
            this.rowItems = items;
        }

        public void setSelectedIndex(int ind) {
            selectedIndex = ind;
        }

        @Override
        public int getCount() {
            return (rowItems != null) ? rowItems.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return (rowItems != null && position >= 0 && position < rowItems.size()) ? rowItems.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; the click handler uses the position instead.
            return 0;
        }

        // wrapper to avoid calling findViewById multiple times
        private class RowViewHolder {
            TextView tvName;
            TextView tvDescription;
            TextView tvPrice;
            RadioButton radioButton_rtp;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            final RowViewHolder holder;

            // Child views are looked up once per new row and reused from the tag when the row is
            // recycled.
            if (convertView == null) {
                convertView = mInflater.inflate(layoutResourceId, null);

                holder = new RowViewHolder();

                holder.tvName = convertView.findViewById(R.id.tv_name_rtp);
                holder.radioButton_rtp = convertView.findViewById(R.id.radioButton_rtp);
                holder.tvDescription = convertView.findViewById(R.id.tv_description_rtp);
                holder.tvPrice = convertView.findViewById(R.id.tv_price_rtp);


                convertView.setTag(holder);

            } else {
                holder = (RowViewHolder) convertView.getTag();
            }

            // get data item for this position
            TariffPlanBean tariffPlanBean = (TariffPlanBean) getItem(position);

            // extract and assign values
            if (holder != null && tariffPlanBean != null) {

                String plan_name = tariffPlanBean.getPlan_name();

                holder.tvName.setText(plan_name);

                // Both are reset on every bind so a recycled row does not keep an earlier plan's
                // price or description. The description is GONE so it takes no space, while the
                // price is INVISIBLE so its space stays.
                holder.tvPrice.setVisibility(View.INVISIBLE);
                holder.tvDescription.setVisibility(View.GONE);

                // if provided, use more detailed description from mtel
                Map<String, Object> optionalMap = tariffPlanBean.getDescription();

                if (optionalMap != null) {

                    if (optionalMap.get("mtelTitle").toString().length() > 0) {
                        holder.tvName.setText(optionalMap.get("mtelTitle").toString());
                    }

                    // The description is shown only when the map has non-empty text, so a plan
                    // without a map shows just its name and radio.
                    if (optionalMap.get("description").toString().length() > 0) {
                        holder.tvDescription.setText(optionalMap.get("description").toString());
                        holder.tvDescription.setVisibility(View.VISIBLE);
                    }

                    // if there is a price on the info map, then use it, otherwise use PRICE from JSON data
                    float displayPrice = Float.valueOf(optionalMap.get("activation_price").toString());

                    if (displayPrice <= 0) {
                        displayPrice = tariffPlanBean.getPrice();
                    }

                    if (displayPrice > 0) {

                        String formattedPrice = String.format("%.2f €", displayPrice);

                        holder.tvPrice.setText(formattedPrice);
                        holder.tvPrice.setVisibility(View.VISIBLE);
                    }
                }
            }

            // if the current plan is active ... disable the button(s) ////////////
            boolean currentlyActive = TariffData.getInstance().isPlanWithIDActive(tariffPlanBean.getPlan_id());

            // check POSTPAID (ALL entries disabled)
            boolean isPostpaid = MTelClient.isPrepaid() == false;

            // A recycled row that was disabled once is enabled again when it is bound to another
            // plan; the radio stays unclickable as laid out, so taps go to the row.
            if (isPostpaid || currentlyActive) {
                // The active plan and all postpaid rows show a disabled radio, so they cannot be
                // picked through the radio itself.
                holder.radioButton_rtp.setEnabled(false);
                holder.radioButton_rtp.setClickable(false);
            } else {
                holder.radioButton_rtp.setEnabled(true);
            }
            ///////////////////////////////////////////////////////////////////////

            if (selectedIndex == position) {
                holder.radioButton_rtp.setChecked(true);
            } else {
                holder.radioButton_rtp.setChecked(false);
            }

            return convertView;
        }
    }
    ///////////////////////////////////////////////////////////////////////////////////////
    private void _____________LOG_MESSAGES_____________() {}

    /**
     * Empty body, so every DLog call in this class has no effect.
     */
    private void DLog(String text) {
    }
    ///////////////////////////////////////////////////////////////////////////////////////
}
