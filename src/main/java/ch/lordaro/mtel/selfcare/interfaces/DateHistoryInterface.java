/*
 * Callback pairing setDates, keyed by a dialog tag, with resetDataSet.
 */
package ch.lordaro.mtel.selfcare.interfaces;

public interface DateHistoryInterface {
    void setDates(String dialogTag, String date);

    void resetDataSet();
}
