/*
 * Holds one tariff plan as a mutable bean: id, name, active flag, price and an optional key-value
 * description map. The four-value constructor leaves description null until setDescription is
 * called. The no-argument constructor leaves every reference field null and price at 0.
 */
package ch.lordaro.mtel.selfcare.data;

import java.util.Map;

public class TariffPlanBean {

    private String plan_id;
    private String plan_name;
    private Boolean planActive;
    /**
     * Kept as a float, so amounts with cents are only as exact as float precision allows.
     */
    private float price;

    /**
     * Free-form attributes keyed by name; null unless setDescription was called, so readers of
     * getDescription must handle null.
     */
    private Map<String, Object> description;

    public TariffPlanBean(){}

    public TariffPlanBean(String plan_id, String plan_name, Boolean planActive, float price) {
        this.plan_id = plan_id;
        this.plan_name = plan_name;
        this.planActive = planActive;
        this.price = price;
        this.description = null;
    }

    public String getPlan_name() {
        return plan_name;
    }

    public void setPlan_name(String plan_name) {
        this.plan_name = plan_name;
    }

    public String getPlan_id() {
        return plan_id;
    }

    public void setPlan_id(String plan_id) {
        this.plan_id = plan_id;
    }

    /**
     * The accessor pair is named getActive/setActive, not after the planActive field, and the
     * boxed Boolean may be null.
     */
    public Boolean getActive() {
        return planActive;
    }

    public void setActive(Boolean planActive) {
        this.planActive = planActive;
    }

    public void setDescription(Map<String, Object> desc) {
        this.description = desc;
    }
    public Map<String, Object> getDescription() {
        return this.description;
    }

    @Override
    public String toString() {
        return "TariffPlanBean -> plan_id: " + plan_id + ", bundle_selected: " + (planActive ? "active" : "inactive, plan_name: " + plan_name);
    }

    public float getPrice() {
        return price;
    }

    public void setPrice(float price) {
        this.price = price;
    }
}
