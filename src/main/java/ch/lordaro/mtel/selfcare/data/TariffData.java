/*
 * Holds tariff plans and bundles in one eagerly created singleton, reached through getInstance.
 * addTariffBundleBean2List puts two independent copies of each bundle into
 * tariffBundleBeanList_MTEL and tariffBundleBeanList_USER, and records selected ids in
 * tariffActiveBundlesList. Removals act on the _USER lists only. Plans live in a single _USER
 * list, and the active plan id is kept apart as a string. Id lookups ignore letter case, while
 * removals compare ids exactly.
 */
package ch.lordaro.mtel.selfcare.data;

import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TariffData {

    /**
     * Created when the class loads, so getInstance never returns null and every caller shares
     * these lists.
     */
    private static TariffData instance = new TariffData();

    private List<TariffPlanBean> tariffPlanBeanList_USER = null;
    /**
     * Empty after construction and after clearTariffPlanBeanLists; isPlanWithIDActive compares
     * against it.
     */
    private String tariffActivePlanID = "";
    private List<TariffBundleBean> tariffBundleBeanList_MTEL = null;
    private List<TariffBundleBean> tariffBundleBeanList_USER = null;
    private List<String> tariffActiveBundlesList = null;

    private TariffData() {
        tariffBundleBeanList_MTEL = new ArrayList<>();
        tariffPlanBeanList_USER = new ArrayList<>();
        tariffBundleBeanList_USER = new ArrayList<>();
        tariffActiveBundlesList = new ArrayList<>();
    }

    public static TariffData getInstance() {
        return instance;
    }

    public List<TariffBundleBean> getTariffBundleBeanList_MTEL() { return tariffBundleBeanList_MTEL; }

    /**
     * Returns the first bundle whose id equals the argument ignoring case, or null. The two _USER
     * lookups below follow the same pattern.
     */
    public TariffBundleBean getTariffBundleBeanForID_MTEL(String id) {
        TariffBundleBean bean = null;
        Iterator<TariffBundleBean> itr = tariffBundleBeanList_MTEL.iterator();
        while(itr.hasNext()) {
            bean = itr.next();
            if(bean.getBundle_id().equalsIgnoreCase(id)) {
                return bean;
            }
        }
        return null;
    }

    public List<TariffPlanBean> getTariffPlanBeanList_USER() { return tariffPlanBeanList_USER; }

    public List<TariffBundleBean> getTariffBundleBeanList_USER() { return tariffBundleBeanList_USER; }

    public TariffPlanBean getTariffPlanBeanForID_USER(String id) {
        TariffPlanBean bean = null;
        Iterator<TariffPlanBean> itr = tariffPlanBeanList_USER.iterator();
        while(itr.hasNext()) {
            bean = itr.next();
            if(bean.getPlan_id().equalsIgnoreCase(id)) {
                return bean;
            }
        }
        return null;
    }

    public TariffBundleBean getTariffBundleBeanForID_USER(String id) {
        TariffBundleBean bean = null;
        Iterator<TariffBundleBean> itr = tariffBundleBeanList_USER.iterator();
        while(itr.hasNext()) {
            bean = itr.next();
            if(bean.getBundle_id().equalsIgnoreCase(id)) {
                return bean;
            }
        }
        return null;
    }

    /**
     * Plan ids are not checked for duplicates: a repeated id adds a second entry, and lookups
     * return the first one.
     */
    public void addTariffPlanBean2List(String id, String planName, Boolean planActive, float price) {
        tariffPlanBeanList_USER.add(new TariffPlanBean(id, planName, planActive, price));
    }

    public void addTariffBundleBean2List(String b_id, Boolean b_selected, String bName, String bDescription, float price) {
        // Two beans with equal values are built, so changing selection or counters on the _USER
        // bean leaves the _MTEL bean untouched.
        tariffBundleBeanList_MTEL.add(new TariffBundleBean(b_id, b_selected, bName, bDescription, price));
        tariffBundleBeanList_USER.add(new TariffBundleBean(b_id, b_selected, bName, bDescription, price));
        // Selected bundles are recorded by id. The list can hold the same id twice, which
        // isBundleWithIDActive handles by stopping at the first match.
        if(b_selected) {
            tariffActiveBundlesList.add(b_id);
        }
    }

    public void setTariffActivePlanID(String plan_id) {
        tariffActivePlanID = plan_id;
    }

    /**
     * Adds without checking for an existing entry.
     */
    public void addTariffBundlesActive2List(String bundle_id) {
        tariffActiveBundlesList.add(bundle_id);
    }

    /**
     * Also resets the active plan id to empty, so no plan id matches until setTariffActivePlanID
     * runs again.
     */
    public void clearTariffPlanBeanLists() {
        tariffPlanBeanList_USER.clear();
        tariffActivePlanID = "";
    }

    /**
     * Also clears tariffActiveBundlesList, so the user bundles merged after a reload set the
     * active ids anew.
     */
    public void clearTariffBundleBeanLists() {
        tariffBundleBeanList_MTEL.clear();
        tariffBundleBeanList_USER.clear();
        tariffActiveBundlesList.clear();
    }

    /**
     * Compares ignoring case, and returns false when the active list is empty.
     */
    public boolean isBundleWithIDActive(String bundleCode) {
        boolean result = false;
        for(String bCode : tariffActiveBundlesList) {
            if(bCode.equalsIgnoreCase(bundleCode)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Compares ignoring case against the stored id. The argument is the receiver of the call, so
     * it must be non-null.
     */
    public boolean isPlanWithIDActive(String plan_id) {
        return plan_id.equalsIgnoreCase(tariffActivePlanID);
    }

    /**
     * True when no plan in the _USER list reports itself active, including when the list is empty.
     */
    public boolean nothingToActivate() {
        boolean result = true;
        for(int i = 0; i < tariffPlanBeanList_USER.size(); i++) {
            if(tariffPlanBeanList_USER.get(i).getActive()) {
                result = false;
                break;
            }
        }
        return result;
    }

    /**
     * Index of the first plan reporting itself active, or -1 when none does. This reads each
     * plan's own flag, not tariffActivePlanID.
     */
    public int getActivePlanPosition() {
        int position = -1;
        for(int i = 0; i < tariffPlanBeanList_USER.size(); i++) {
            if(tariffPlanBeanList_USER.get(i).getActive()) {
                position = i;
                break;
            }
        }
        return position;
    }

    /**
     * Uses exact equals, unlike the case-insensitive lookups, and removes only the first match
     * from the _USER list. The _MTEL copy and any matching id in tariffActiveBundlesList stay.
     */
    public void removeTarifBundleWithID(String bundleID){
        TariffBundleBean bundleBean = null;
        for(int i = 0; i < tariffBundleBeanList_USER.size(); i++) {
            if(tariffBundleBeanList_USER.get(i).getBundle_id().equals(bundleID)) {
                bundleBean = tariffBundleBeanList_USER.get(i);
                break;
            }
        }
        if(bundleBean != null) {
            Log.d("DTag", "TariffData: tarifBundle: " + bundleID + " is DISABLED and will be removed from list");
            tariffBundleBeanList_USER.remove(bundleBean);
        }
    }

    /**
     * Removes the first plan whose id matches exactly. tariffActivePlanID is left as it is, even
     * if it named this plan.
     */
    public void removeTarifPlanWithID(String planID){
        TariffPlanBean planBean = null;
        for(int i = 0; i < tariffPlanBeanList_USER.size(); i++) {
            if(tariffPlanBeanList_USER.get(i).getPlan_id().equals(planID)) {
                planBean = tariffPlanBeanList_USER.get(i);
                break;
            }
        }
        if(planBean != null) {
            Log.d("DTag", "TariffData: tarifPlan: " + planID + " is DISABLED and will be removed from list");
            tariffPlanBeanList_USER.remove(planBean);
        }
    }

}
