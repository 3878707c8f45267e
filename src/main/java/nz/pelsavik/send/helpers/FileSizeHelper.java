package nz.pelsavik.send.helpers;

import java.text.DecimalFormat;

public class FileSizeHelper {

    // Size of file in readable format according to its unit
    String StringSize;

    public FileSizeHelper(long size) {
        StringSize = readableFileSize(size);
    }

    // Maximum unit is TB
    public static String readableFileSize(long size) {
        // Zero and negative sizes give "0" with no unit.
        if (size <= 0)
            return "0";
        final String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
        // digitGroups is the floor of log base 1024 of size. For 1536 it is 1, giving "1.5 KB",
        // and for 1023 it is 0, giving "1,023 B".
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " "
                + units[digitGroups];
    }
}
