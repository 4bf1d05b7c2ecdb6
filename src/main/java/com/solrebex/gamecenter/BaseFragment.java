/*
 * Base for the app's fragments, adding nothing to the Sherlock fragment.
 */
package com.solrebex.gamecenter;

import com.actionbarsherlock.app.SherlockFragment;

public abstract class BaseFragment extends SherlockFragment {

}
