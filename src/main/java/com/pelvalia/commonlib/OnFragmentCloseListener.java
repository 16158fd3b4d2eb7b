package com.pelvalia.commonlib;

/**
 * The host activity implements this interface: a login screen calls it when it is done.
 */
public interface OnFragmentCloseListener {
    void onFragmentClose();
}
