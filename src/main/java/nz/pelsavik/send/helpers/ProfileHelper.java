package nz.pelsavik.send.helpers;

import android.annotation.TargetApi;
import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;

//Get profile of the user, this will use ContactsContract.Profile
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class ProfileHelper {

    // Content provider projection
    static final String[] PROJECTION = new String[] { ContactsContract.Data.DATA2 };
    
    final static Uri URI = Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI,
            ContactsContract.Contacts.Data.CONTENT_DIRECTORY);
    
    public static String GetUserDisplayName(Activity activity){
        // Only the structured name row holds the given name in DATA2
        Cursor c = activity.getContentResolver().query(URI,
                PROJECTION, ContactsContract.Data.MIMETYPE + "=?",
                new String[] { ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE }, null);
        String firstname = null;
        if (c != null) {
            if (c.moveToFirst()) {
                firstname = c.getString(0);
            }
            c.close();
        }
        return firstname;
    }
}
