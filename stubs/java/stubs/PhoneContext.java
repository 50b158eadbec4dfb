// Stand-in for the phone's rule on starting services by action alone: a phone accepts an implicit
// service intent from an app that targets SDK 19 (the rule came in with SDK 21), while
// Robolectric refuses every one.
package stubs;

import android.content.Intent;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = ShadowContextImpl.CLASS_NAME)
public class PhoneContext extends ShadowContextImpl {
    @Override
    protected void validateServiceIntent(Intent service) {
        // Below SDK 21 this logs nothing, where Android warns on implicit intents.
        if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
            super.validateServiceIntent(service);
        }
    }
}
