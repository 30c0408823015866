package ch.lordaro.mtel.selfcare.interfaces;

public interface DateHistoryInterface {
    void setDates(String from, String to);

    void resetDataSet();
}
