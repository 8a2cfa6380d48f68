/*
 * Stand-in for the Flutter engine: a listener for activity results.
 */
package r3;

import android.content.Intent;

public interface r_2 {
    boolean onActivityResult(int requestCode, int resultCode, Intent intent);
}
