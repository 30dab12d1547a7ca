package tw.com.renberio.scmagazine;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/** A device with an SD card: the app's external folders are the device's and the card's (Robolectric gives only one). */
@Implements(className = "android.app.ContextImpl")
public class ShadowSdCardContext extends ShadowContextImpl {
    static File sdCard;

    @Implementation
    @Override
    protected File[] getExternalFilesDirs(String type) {
        return new File[] { getExternalFilesDir(type), sdCard };
    }
}
