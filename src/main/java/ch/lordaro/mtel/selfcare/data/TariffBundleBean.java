/*
 * Holds one tariff bundle's id, name, description text, price and selection state, plus a counter
 * of how often it was selected and an optional map of description details.
 */
package ch.lordaro.mtel.selfcare.data;

import java.util.Map;

public class TariffBundleBean{

    private String bundle_id;
    /**
     * A Boolean object, so it is null after the no-argument constructor. toString unboxes it, so
     * it must be set before printing.
     */
    private Boolean bundle_selected;
    /**
     * Starts at 0 and only grows through addSelected; no method here lowers it.
     */
    private int selCount;
    private String bundle_name;
    private String bundle_description;
    /**
     * Separate from bundle_description. The full constructor sets it to null, and only
     * setDescription fills it.
     */
    private Map<String, Object> description;
    private float price;

    /**
     * Leaves every field at its default: null references, a counter of 0 and a price of 0.
     */
    public TariffBundleBean() {

    }

    public TariffBundleBean(String bundle_id, Boolean bundle_selected, String bundle_name, String bundle_description, float price) {
        this.bundle_id = bundle_id;
        this.bundle_selected = bundle_selected;
        this.bundle_name = bundle_name;
        this.bundle_description = bundle_description;
        this.price = price;
        this.description = null;
        this.selCount = 0;
    }

    public String getBundle_id() {
        return bundle_id;
    }

    public void setBundle_id(String b_id) { this.bundle_id = b_id; }

    public Boolean getSelected() {
        return bundle_selected;
    }

    public void setSelected(Boolean selected) {
        this.bundle_selected = selected;
    }

    public int getSelectedCount() { return this.selCount; }

    public void addSelected() { this.selCount++; }

    public String getBundle_name() { return bundle_name; }

    public void setBundle_name(String b_name) { this.bundle_name = b_name; }

    public String getBundle_description() {
        return bundle_description;
    }

    public void setBundle_description(String bundle_description) {
        this.bundle_description = bundle_description;
    }

    public void setDescription(Map<String, Object> desc) {
        this.description = desc;
    }

    public Map<String, Object> getDescription() {
        return this.description;
    }

    @Override
    public String toString(){
        return "TariffBundleBean -> bundle_id: " + bundle_id + ", bundle_selected: " + (bundle_selected ? "selected" : "unselected") + ", bundle_name: " + bundle_name + ", bundle_description: " + bundle_description;
    }

    public float getPrice() {
        return price;
    }

    public void setPrice(float price) {
        this.price = price;
    }

}
