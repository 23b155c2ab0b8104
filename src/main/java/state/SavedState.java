/*
 * Extends AbsSavedState and writes its child map after the superclass state. The order is a count,
 * then a string array of keys, then a typed array of Bundles. The private constructor reads them
 * back in exactly that order. CREATOR is a ClassLoaderCreator, so the superclass state can be
 * restored with the caller's class loader.
 */
package state;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.collection.SimpleArrayMap;
import androidx.customview.view.AbsSavedState;

/**
 * Saved state that additionally keeps a map of named child state bundles.
 */
public class SavedState extends AbsSavedState {


  public final SimpleArrayMap<String, Bundle> childStates;
  /**
   * Parcelable requires this public static field named CREATOR to rebuild instances from a parcel.
   */
  public static final Parcelable.Creator<SavedState> CREATOR =
      new Parcelable.ClassLoaderCreator<SavedState>() {
        @Override
        public SavedState createFromParcel(Parcel in, ClassLoader classLoader) {
          return new SavedState(in, classLoader);
        }

        @Override
        public SavedState createFromParcel(Parcel in) {
          return new SavedState(in, null);
        }

        @Override
        public SavedState[] newArray(int size) {
          return new SavedState[size];
        }
      };

  /** Constructor called from {@link  CREATOR} */
  private SavedState(Parcel source, ClassLoader classLoader) {
    super(source, classLoader);

    // The count is read first so both arrays can be sized. It must match the order in
    // writeToParcel, or keys and bundles misalign.
    int size = source.readInt();

    String[] keys = new String[size];
    source.readStringArray(keys);
    Bundle[] states = new Bundle[size];
    source.readTypedArray(states, Bundle.CREATOR);

    childStates = new SimpleArrayMap<>(size);
    // Keys and bundles are paired by index, rebuilding each entry as written.
    for (int i = 0; i < size; i++) {
      childStates.put(keys[i], states[i]);
    }
  }

  public SavedState(Parcelable source) {
    super(source);
    childStates = new SimpleArrayMap<>();
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    super.writeToParcel(out, flags);
    int size = childStates.size();
    out.writeInt(size);
    String[] keys = new String[size];
    Bundle[] states = new Bundle[size];
    // Copied into parallel arrays so that keys[i] and states[i] describe the same entry when read
    // back.
    for (int i = 0; i < size; i++) {
      keys[i] = childStates.keyAt(i);
      states[i] = childStates.valueAt(i);
    }
    out.writeStringArray(keys);
    out.writeTypedArray(states, 0);
  }

  @Override
  public String toString() {
    // The hex identity hash tells instances apart in logs.
    return "ExtendableSavedState{"
        + Integer.toHexString(System.identityHashCode(this))
        + " states="
        + childStates
        + "}";
  }
}
