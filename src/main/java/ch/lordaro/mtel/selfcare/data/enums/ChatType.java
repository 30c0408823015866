/*
 * Two-value enum tagging a chat entry as INPUT or OUTPUT.
 */
package ch.lordaro.mtel.selfcare.data.enums;

public enum ChatType {
    INPUT, OUTPUT
}
