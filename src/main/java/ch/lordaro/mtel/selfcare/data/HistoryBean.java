/*
 * Holds one usage-history record as strings plus a roaming flag. The eight fields set by the full
 * constructor are the ones printed by toString. The five fields ending in P have no constructor
 * parameter; they are filled only through setters and printed only by toStringPreview. Each group
 * can therefore be filled and logged on its own.
 */
package ch.lordaro.mtel.selfcare.data;

public class HistoryBean {

    /**
     * Values, units, charges and the timestamp are kept as raw strings. Nothing here parses or
     * checks them.
     */
    private String action;
    private String unitval;
    private String charged;
    private String unit;
    private String timestamp;
    private String caller;
    private String callee;
    /**
     * The only non-string field. It stays false when the no-argument constructor is used.
     */
    private boolean roaming;

    /**
     * Neither constructor touches this second group, so it stays null until its setters run.
     */
    private String datumP;
    private String brojP;
    private String kolicinaP;
    private String cijenaP;
    private String vrstaP;

    public HistoryBean() {
    }

    public HistoryBean(String action, String unitval, String charged, String unit, String timestamp, String caller,
                       String callee, boolean roaming) {
        this.action = action;
        this.unitval = unitval;
        this.charged = charged;
        this.unit = unit;
        this.timestamp = timestamp;
        this.caller = caller;
        this.callee = callee;
        this.roaming = roaming;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getUnitval() {
        return unitval;
    }

    public void setUnitval(String unitval) {
        this.unitval = unitval;
    }

    public String getCharged() {
        return charged;
    }

    public void setCharged(String charged) {
        this.charged = charged;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getCaller() {
        return caller;
    }

    public void setCaller(String caller) {
        this.caller = caller;
    }

    public String getCallee() {
        return callee;
    }

    public void setCallee(String callee) {
        this.callee = callee;
    }

    public boolean isRoaming() {
        return roaming;
    }

    public void setRoaming(boolean roaming) {
        this.roaming = roaming;
    }

    public String getDatumP() {
        return datumP;
    }

    public void setDatumP(String datumP) {
        this.datumP = datumP;
    }

    public String getBrojP() {
        return brojP;
    }

    public void setBrojP(String brojP) {
        this.brojP = brojP;
    }

    public String getKolicinaP() {
        return kolicinaP;
    }

    public void setKolicinaP(String kolicinaP) {
        this.kolicinaP = kolicinaP;
    }

    public String getCijenaP() {
        return cijenaP;
    }

    public void setCijenaP(String cijenaP) {
        this.cijenaP = cijenaP;
    }

    public String getVrstaP() {
        return vrstaP;
    }

    public void setVrstaP(String vrstaP) {
        this.vrstaP = vrstaP;
    }

    @Override
    public String toString() {
        // roaming is printed as true or false. None of the P fields are included.
        return "HistoryBean -> " + "action: " + action + ", unitval: " + unitval +
                ", charged: " + charged + ", unit: " + unit + ", timestamp: " + timestamp +
                ", caller: " + caller  + ", callee: " + callee +
                ", roaming: " + (roaming ? "true" : "false");
    }

    public String toStringPreview() {
        // Prints only the P fields. A bean built through the full constructor shows null for all
        // five unless their setters were called.
        return "HistoryBean -> " + "datumP: " + datumP + ", brojP: " + brojP +
                ", vrstaP: " + vrstaP + ", kolicinaP: " + kolicinaP  + ", cijenaP: " + cijenaP;
    }
}
