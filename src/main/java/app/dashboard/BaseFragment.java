/*
 * Empty abstract base that adds nothing to the AndroidX Fragment it extends.
 */
package app.dashboard;

import androidx.fragment.app.Fragment;

public abstract class BaseFragment extends Fragment {

}
