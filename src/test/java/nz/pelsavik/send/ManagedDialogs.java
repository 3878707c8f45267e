/*
 * Shadows Activity so that showDialog(int, Bundle), dismissDialog and removeDialog are forwarded
 * to the framework's own methods on the real activity, which in turn reach the app's dialog
 * callbacks.
 */
package nz.pelsavik.send;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The host's managed dialogs: Robolectric's own shadow calls only onCreateDialog(int), while the
 * app overrides onCreateDialog(int, Bundle), so this lets the framework's own code run.
 */
@Implements(Activity.class)
public class ManagedDialogs extends ShadowActivity {
    /**
     * The shadowed activity, injected by Robolectric; every forwarded call runs on it.
     */
    @RealObject Activity activity;

    @Implementation
    protected boolean showDialog(int id, Bundle args) {
        return reflector(Real.class, activity).showDialog(id, args);
    }

    @Implementation
    protected void dismissDialog(int id) {
        reflector(Real.class, activity).dismissDialog(id);
    }

    @Implementation
    protected void removeDialog(int id) {
        reflector(Real.class, activity).removeDialog(id);
    }

    @ForType(Activity.class)
    interface Real {
        @Direct boolean showDialog(int id, Bundle args);

        @Direct void dismissDialog(int id);

        @Direct void removeDialog(int id);
    }
}
