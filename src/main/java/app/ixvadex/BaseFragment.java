/*
 * Abstract Fragment base whose only override passes onViewCreated straight to Fragment, so
 * subclasses keep the standard behaviour.
 */
package app.ixvadex;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

/**
 * Abstract base {@link Fragment}.
 */
public abstract class BaseFragment extends Fragment
{
    private static final String TAG = BaseFragment.class.getSimpleName();

    /**
     * @see Fragment#onViewCreated(View, Bundle)
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
    }
}
