/*
 * Pairs a string k with any object v, set by the constructor and read through the two getters.
 */
package ch.lordaro.mtel.selfcare.data;

public class ObjectItem {

    Object v;
    String k;

    public ObjectItem(String k, Object v){
        this.k = k; this.v = v;
    }

    public Object getV(){return v;}
    public String getK(){return k;}
}
