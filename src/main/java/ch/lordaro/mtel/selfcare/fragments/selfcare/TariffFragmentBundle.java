/*
 * Shows the user's tariff bundles as a scrollable checklist and keeps each row's checkbox in step
 * with the selected flag of the matching bean in the TariffData singleton's user bundle list.
 * onCreateView builds the list and its adapter from that shared list, onItemClick flips both the
 * tapped checkbox and the bean, and updateBundleAdapter rebuilds the adapter on the UI thread so
 * new data is shown. The inner adapter binds each bean to a recycled row. It takes the title,
 * description and price from the bean's optional description map when present, and falls back to
 * the bean's own fields otherwise.
 */
package ch.lordaro.mtel.selfcare.fragments.selfcare;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import ch.lordaro.mtel.selfcare.R;
import ch.lordaro.mtel.selfcare.data.TariffBundleBean;
import ch.lordaro.mtel.selfcare.data.TariffData;

import java.util.List;
import java.util.Map;

public class TariffFragmentBundle extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * Application context set in onCreateView; the adapter uses it to get the layout inflater for
     * its rows.
     */
    private Context context = null;
    private View mainView = null;

    private ListView lv_tariff_bundle;
    private MyListAdapter bundleAdapter;

    ///////////////////////////////////////////////////////////////////////////////////////
    private void _____________FRAGMENT_METHODS_____________() {}
    ///////////////////////////////////////////////////////////////////////////////////////

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // With no container nothing is inflated and no adapter is made, so updateBundleAdapter
        // later finds bundleAdapter null and does nothing.
        if (container == null) {
            return null;
        }

        context = getActivity().getApplicationContext();

        mainView = inflater.inflate(R.layout.fragment_tariff_bundle, container, false);

        lv_tariff_bundle = mainView.findViewById(R.id.lv_tariff_bundle);

        // The adapter keeps a reference to this list rather than its own copy here, so bean
        // changes made by onItemClick appear whenever rows are redrawn.
        List<TariffBundleBean> listTBB = TariffData.getInstance().getTariffBundleBeanList_USER();

        // A null list leaves the view empty with no adapter and no click listener, and later calls
        // to updateBundleAdapter are then skipped.
        if (listTBB != null) {

            bundleAdapter = new MyListAdapter(context, R.layout.row_tariff_bundle, listTBB);

            lv_tariff_bundle.setAdapter(bundleAdapter);
            lv_tariff_bundle.setOnItemClickListener(this);
        }

        return mainView;
    }

    @Override
    public void onAttach(Context context) {

        DLog("onAttach");
        super.onAttach(context);
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    private void _____________OTHER_____________() {}
    ///////////////////////////////////////////////////////////////////////////////////////

    // Handle checkbox selection toggling
    // ******************************************************************************** //
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id){

        // Indexes the user list by the row position, which holds only while the adapter shows that
        // same list in the same order.
        TariffBundleBean tbb_USER = TariffData.getInstance().getTariffBundleBeanList_USER().get(position);

        String bundle_id = tbb_USER.getBundle_id();

        // The checkbox is looked up on the tapped row view itself, so only the visible row changes
        // and no full redraw is needed.
        CheckBox cbWidget = view.findViewById(R.id.checkBox_rtb);
        boolean currentState = cbWidget.isChecked();

        // The view and the bean are both updated: the view for immediate feedback, the bean so a
        // recycled or redrawn row binds the same state in getView.
        cbWidget.setChecked(! currentState); // force the UI to see new value
        tbb_USER.setSelected(! currentState);

    }
    // ******************************************************************************** //

    // Update the listview with new values
    public void updateBundleAdapter() {

        DLog("updateBundleAdapter");

        // Lets callers on background threads trigger the rebuild. getActivity must not be null, so
        // the fragment has to be attached when this is called.
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {

                // Rebuilds only when onCreateView made an adapter before, which needs a container
                // and a non-null user list.
                if (bundleAdapter != null) {

                    bundleAdapter = null;

                    List<TariffBundleBean> listTBB = TariffData.getInstance().getTariffBundleBeanList_USER();

                    // A fresh adapter reads the list from TariffData again, so it picks up a list
                    // the singleton has replaced, not only changed beans.
                    bundleAdapter = new MyListAdapter(context, R.layout.row_tariff_bundle, listTBB);
                    lv_tariff_bundle.setAdapter(bundleAdapter);
                    bundleAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    // Show not allowed dialog
    private void showDisablingBundleInformationDialog() {

        // Builds a one-button dialog with the styled theme; the OK button just cancels it.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.MyAlertDialogStyle);

        builder.setMessage(getResources().getString(R.string.tariff_not_allow_to_disable));

        builder.setPositiveButton(getResources().getString(R.string.btn_OK),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        builder.show();
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    private void _____________CLASSES_____________() {}
    /**
     * Row adapter over a list of bundle beans; positions map directly to list indexes.
     */
    public class MyListAdapter extends BaseAdapter {

        Context context;
        int layoutResourceId;
        List<TariffBundleBean> rowItems = null;

        public MyListAdapter(Context context, int layoutResourceId, List<TariffBundleBean> items) {

            this.context = context;
            this.layoutResourceId = layoutResourceId;
            this.rowItems = items;
        }

        @Override
        public int getCount() {
            // A null list counts as zero rows, so the ListView shows nothing rather than failing.
            return (rowItems != null) ? rowItems.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            // Out-of-range positions or a null list give null, and getView then skips binding that
            // row.
            return (rowItems != null && position >= 0 && position < rowItems.size()) ? rowItems.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; the click handler works from the position, not the id.
            return 0;
        }

        // wrapper to avoid calling findViewById multiple times
        private class RowViewHolder {
            TextView tvName;
            TextView tvDescription;
            TextView tvPrice;
            TextView tvCount;
            CheckBox cb_selected;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            final RowViewHolder holder;

            // Inflates and caches child views only for new rows; recycled rows reuse the holder
            // stored in their tag.
            if (convertView == null) {
                convertView = mInflater.inflate(layoutResourceId, null);

                holder = new RowViewHolder();

                holder.cb_selected = convertView.findViewById(R.id.checkBox_rtb);
                holder.tvName = convertView.findViewById(R.id.tv_name_rtb);
                holder.tvDescription = convertView.findViewById(R.id.tv_description_rtb);
                holder.tvPrice = convertView.findViewById(R.id.tv_price_rtb);
                holder.tvCount = convertView.findViewById(R.id.tv_count_rtb);

                convertView.setTag(holder);

            } else {
                holder = (RowViewHolder) convertView.getTag();
            }

            // get data item for this position
            TariffBundleBean tariffBundleBean = (TariffBundleBean) getItem(position);

            // extract and assign values
            if (holder != null && tariffBundleBean != null) {

                String bundle_id          = tariffBundleBean.getBundle_id();
                String bundle_name        = tariffBundleBean.getBundle_name();
                String bundle_description = tariffBundleBean.getBundle_description();
                // Every field is set on each bind because a recycled row still shows the previous
                // bean's values.
                boolean bundle_selected   = tariffBundleBean.getSelected();

                holder.tvName.setText(bundle_name);
                holder.tvDescription.setText(bundle_description);
                holder.cb_selected.setChecked(bundle_selected);

                int selectionCount = tariffBundleBean.getSelectedCount();

                // For example a count of 3 shows "3x". A count of zero or below is made INVISIBLE,
                // so the column keeps its width.
                holder.tvCount.setText(String.format("%dx", selectionCount));
                if (selectionCount <= 0) {
                    holder.tvCount.setVisibility(View.INVISIBLE);
                } else {
                    holder.tvCount.setVisibility(View.VISIBLE);
                }

                // Price starts hidden on every bind and is shown again only when a positive price
                // is found below.
                holder.tvPrice.setVisibility(View.INVISIBLE);

                // if provided, use more detailed description from mtel
                Map<String, Object> optionalMap = tariffBundleBean.getDescription();

                // The map's title and description override the bean's name and description only
                // when they are non-empty strings.
                if (optionalMap != null) {

                    if (optionalMap.get("mtelTitle").toString().length() > 0) {
                        holder.tvName.setText(optionalMap.get("mtelTitle").toString());
                    }

                    if (optionalMap.get("description").toString().length() > 0) {
                        holder.tvDescription.setText(optionalMap.get("description").toString());
                    }

                    // if there is a price on the info map, then use it, otherwise use PRICE from JSON data
                    float displayPrice = Float.valueOf(optionalMap.get("activation_price").toString());

                    if (displayPrice <= 0) {
                        displayPrice = tariffBundleBean.getPrice();
                    }

                    // When both the map price and the bean price are zero or below, the price
                    // stays hidden.
                    if (displayPrice > 0) {

                        String formattedPrice = String.format("%.2f €", displayPrice);

                        holder.tvPrice.setText(formattedPrice);
                        holder.tvPrice.setVisibility(View.VISIBLE);
                    }
                } else if (tariffBundleBean.getPrice() > 0) {
                    // Without the description map the bundle's own price is shown.
                    holder.tvPrice.setText(String.format("%.2f €", tariffBundleBean.getPrice()));
                    holder.tvPrice.setVisibility(View.VISIBLE);
                }

            } else {
                DLog("holder OR tariffBundleBean is NULL");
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
