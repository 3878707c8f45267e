/*
 * Opens an email chooser for a feedback message addressed to the fixed RECEIPIENT. The body is
 * HTML with app and device details followed by the caller's instructions in bold.
 */
package nz.pelsavik.send.helpers;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.widget.Toast;

import nz.pelsavik.send.Send;

public class EmailHelper {

    /**
     * Private constructor; the class is used only through its static method.
     */
    private EmailHelper() {}

    private static final String RECEIPIENT = "feedback@mail.example";

    public static void sendEmail(Context context, String subject, String instructions) {
        // ACTION_SENDTO with a bare "mailto:" URI narrows the choice to email apps; the address
        // itself goes in EXTRA_EMAIL.
        Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        i.putExtra(Intent.EXTRA_EMAIL, new String[] { RECEIPIENT });
        i.putExtra(Intent.EXTRA_SUBJECT, subject);

        // Lists app version, manufacturer, model and API level, plus a placeholder the user fills
        // in for the receiving device. Html.fromHtml turns it into styled text.
        String deviceInformation = "<small>" + "Version: "
                + Send.VERSION + "<br>" + "Manufacturer: "
                + Build.MANUFACTURER + "</br><br>" + "Model: " + Build.MODEL
                + "</br><br>" + "Android API: "
                + Send.API + "</br>" + "<br>"
                + "Receiving device: <i>Please enter device here</i>" + "</small>";

        String instruction = "<p><b>" + instructions + "</b><p>";

        i.putExtra(Intent.EXTRA_TEXT, Html.fromHtml("<p><b>" + "Device information:" + "</b>"
                + "</p>" + deviceInformation
                + instruction));

        // When no activity can handle the chooser, a short toast is shown instead of the exception
        // propagating.
        try {
            context.startActivity(Intent.createChooser(i, "Send email..."));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(context, "There are no email clients installed.", Toast.LENGTH_SHORT)
                    .show();
        }
    }

}
