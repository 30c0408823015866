/*
 * Callback whose single method passes a StationBean and an accompanying View to the implementer.
 */
package ch.lordaro.mtel.selfcare.interfaces;

import android.view.View;

import ch.lordaro.mtel.selfcare.data.StationBean;

public interface OnListFragmentInteractionListener {
    void onListFragmentInteraction(StationBean item, View button);
}
