/*
 * Working replacement of the android-spinnerwheel library (not served by any registry), written
 * from the app's calls: the listener told when the wheel's current item changes.
 */
package antistatic.spinnerwheel;

public interface OnWheelChangedListener {
    void onChanged(AbstractWheel wheel, int oldValue, int newValue);
}
