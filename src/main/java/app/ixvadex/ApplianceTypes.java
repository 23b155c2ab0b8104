/*
 * Maps appliance type ids to display names, icons and remote-control fragments. The names from
 * getTypeName are the link: createFragment compares a device name against them, so ids 1 and 2
 * give a TV remote and ids 3 and 4 an AC remote.
 */
package app.ixvadex;

import androidx.fragment.app.Fragment;

import com.galvoza.bratelor.R;

import app.belrevan.AcRemoteFragment;
import app.belrevan.TvRemoteFragment;

import java.util.ArrayList;

public class ApplianceTypes
{
    public static Fragment createFragment(String deviceName, boolean isInLearningMode)
    {
        // The comparison ignores case, so "television" matches id 2; a null deviceName throws
        // NullPointerException.
        if(deviceName.equalsIgnoreCase(getTypeName(2)) || deviceName.equalsIgnoreCase(getTypeName(1)))
        {
            return new TvRemoteFragment(isInLearningMode);
        }
        else if(deviceName.equalsIgnoreCase(getTypeName(4)) || deviceName.equalsIgnoreCase(getTypeName(3)))
        {
            return new AcRemoteFragment(isInLearningMode);
        }

        // Any name that matches none of ids 1 to 4 gives null, which callers must check.
        return null;
    }

    public static ArrayList<Integer> getTypeIds()
    {
        ArrayList<Integer> ids = new ArrayList<>();
        ids.add(1);
        ids.add(2);
        ids.add(3);
        ids.add(4);
        return ids;
    }

    public static String getTypeName(int id)
    {
        switch(id)
        {
            case 1: return "Set Top Box";
            case 2: return "Television";
            case 3: return "Fan";
            case 4: return "Air Conditioner";
            default: return "";
        }
    }

    public static int getApplianceIcon(String deviceName)
    {
        // These are substring tests run in this order; "Television" hits "vision", and a name
        // matching none of them returns 0.
        if(deviceName.toLowerCase().contains("vision"))
        {
            return R.drawable.appliance_tv;
        }
        else if(deviceName.toLowerCase().contains("air"))
        {
            return R.drawable.ic_thing_dark_4;
        }
        else if(deviceName.toLowerCase().contains("fan"))
        {
            return R.drawable.ic_thing_dark_5;
        }
        else if(deviceName.toLowerCase().contains("set"))
        {
            return R.drawable.appliance_set_top_box;
        }

        return 0;
    }
}
