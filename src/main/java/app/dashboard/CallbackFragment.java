/*
 * Abstract Fragment that makes each subclass handle a primary, a secondary and a tertiary action,
 * each given a string id.
 */
package app.dashboard;

import androidx.fragment.app.Fragment;

//Fragment with three abstract string callbacks.
public abstract class CallbackFragment extends Fragment {

    public abstract void onPrimaryAction(String id);

    public abstract void onSecondaryAction(String id);

    public abstract void onTertiaryAction(String id);
}
