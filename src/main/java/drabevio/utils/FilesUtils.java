package drabevio.utils;

import android.os.Environment;
import android.text.TextUtils;

import java.io.File;

public class FilesUtils {

    /**
     * @param folderName of directory to be created inside the public downloads directory
     * @return dir that has been created, or null if it could not be created
     */
    public static File createPublicFolder(String folderName) {
        // Get the user's public downloads directory.

        File file;
        if (TextUtils.isEmpty(folderName))
            file = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS);
        else
            file = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS), folderName);

        // mkdirs() returns false when the directory already exists, so isDirectory() tells that
        // case apart from a real failure.
        if (!file.mkdirs() && !file.isDirectory()) {
            file = null;
        }

        return file;
    }
}
