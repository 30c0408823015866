package ch.lordaro.mtel.selfcare.data;

/**
 * A generic pair of int values; what each one means is up to the caller.
 */
public class UniBean {

    /**
     * Both values are fixed at construction; there are no setters.
     */
    private int param1;
    private int param2;

    public UniBean(int param1, int param2) {
        this.param1 = param1;
        this.param2 = param2;
    }

    public int getParam1() {
        return param1;
    }

    public int getParam2() {
        return param2;
    }
}
