package drabevio.utils;

import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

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

    /**
     * @return the file nameFile.extension in the public downloads directory (not created here)
     */
    public static File getPublicFile(String nameFile, String extension) {
        return new File(createPublicFolder(null), nameFile + "." + extension);
    }

    /**
     * Writes text to the file nameFile inside folderName of the public downloads directory,
     * replacing an earlier file of the same name. Failures are only printed.
     */
    public static void saveStringToPublicFile(String nameFile, String folderName, String text) {
        File folder = createPublicFolder(folderName);
        try {
            FileWriter writer = new FileWriter(new File(folder, nameFile), false);
            writer.write(text);
            writer.flush();
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
