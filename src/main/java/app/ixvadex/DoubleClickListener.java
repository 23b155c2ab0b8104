/*
 * Splits taps into single and double clicks by timing and passes each to a callback that a
 * subclass supplies.
 */
package app.ixvadex;

import android.view.View;

public abstract class DoubleClickListener implements View.OnClickListener
{
    long lastClickTime = 0;
    boolean doubleClickEnabled;

    public DoubleClickListener(boolean dbClickEnabled){
        this.doubleClickEnabled = dbClickEnabled;
    }

    @Override
    public void onClick(View v)
    {
        long clickTime = System.currentTimeMillis();
        // Taps at 1000 and 1200 ms are 200 apart, which is under 300, so the second counts as
        // double; if doubling is disabled, every tap is single.
        if (clickTime - lastClickTime < 300 && doubleClickEnabled)
        {
            onDoubleClick(v);
            lastClickTime = 0;
        }
        else
        {
            onSingleClick(v);
        }
        lastClickTime = clickTime;
    }

    public abstract void onSingleClick(View v);

    public abstract void onDoubleClick(View v);

}
