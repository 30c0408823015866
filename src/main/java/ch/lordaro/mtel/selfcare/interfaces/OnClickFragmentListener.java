/*
 * Callback whose single method hands a TextView to the implementer.
 */
package ch.lordaro.mtel.selfcare.interfaces;

import android.widget.TextView;

public interface OnClickFragmentListener {
    void onListFragmentInteraction(TextView item);
}
