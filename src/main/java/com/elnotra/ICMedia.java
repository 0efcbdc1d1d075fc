/*
 * Cordova plugin that saves a video file or a base64 JPEG into the device's shared Pictures
 * collection and reports the saved name or path back to JavaScript. execute sends each action to a
 * save method, and that method picks one of two paths by SDK level. On R and above it inserts a
 * pending MediaStore row, streams the bytes into it and then clears the pending flag. Below R it
 * checks the write-external-storage permission, writes a file into the public Pictures directory
 * and broadcasts a media scan for it. Each save method answers through the callback itself and
 * catches exceptions, so the caller receives an error message instead of a crash.
 */
package com.elnotra;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PermissionHelper;
import org.json.JSONArray;
import org.json.JSONException;

public class ICMedia extends CordovaPlugin {

    /**
     * SDK level from which the MediaStore path replaces direct file writes; both save methods
     * compare Build.VERSION.SDK_INT against it.
     */
    private int scopedStorageSdk = Build.VERSION_CODES.R;

    @Override
    public void pluginInitialize() {
        this.cordova.getActivity().getApplicationContext();
    }

    /**
     * Returning true only means the action was accepted; the real result arrives later through
     * callbackContext. Any other action, including saveImageToCameraRoll, returns false, which
     * Cordova reports as an invalid action.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("saveVideoToCameraRoll")) {
            saveVideo(args.getString(0), callbackContext);
            return true;
        }
        else if (action.equals("saveBase64ImageToCameraRoll")) {
            // Only the exact JPEG data-URL prefix is removed, so "data:image/jpeg;base64,AAAA"
            // becomes "AAAA", while a PNG data URL keeps its prefix and goes to the decoder
            // unchanged.
            saveBase64Image(args.getString(0).replace("data:image/jpeg;base64,", ""), callbackContext);
            return true;
        }
        else if (action.equals("saveImageToCameraRoll")) {
            return false;
        }
        else {
            return false;
        }
    }

    /**
     * Save video to Camera Roll
     * @param fileURI path to video file in device file system
     * @param callbackContext callback for return
     * @return always true
     */
    private boolean saveVideo(String fileURI, CallbackContext callbackContext) {
        try {
            // The millisecond timestamp keeps names apart between calls; a save at 14:05:09.123
            // gives a name ending in _140509123.mp4.
            String dateTime = new SimpleDateFormat("yyyyMMdd_HHmmssSSS").format(new Date());
            String saveFilename = "VID_" + dateTime + ".mp4";
            File resolvedUri = new File(fileURI.replace("file:", ""));

            // On R and above the callback receives only the generated display name; below R it
            // receives the full path of the copy.
            if (Build.VERSION.SDK_INT >= scopedStorageSdk) {
                saveVideoToMediaStore(resolvedUri, saveFilename);
                callbackContext.success(saveFilename);
            } else {
                File outputDirectory;

                // The permission is only checked here, never requested; without it the call ends
                // with an error message.
                if (PermissionHelper.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    outputDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

                    if (!outputDirectory.exists()) {
                        outputDirectory.mkdirs();
                    }

                    // copyFile throws a RuntimeException when it fails, and the outer catch turns
                    // that into the generic error callback.
                    File newFile = copyFile(resolvedUri, outputDirectory, saveFilename);
                    // Broadcasts a media-scanner request so the copy shows up in gallery apps.
                    scanMediaFile(newFile);

                    if (newFile != null) {
                        callbackContext.success(newFile.toString());
                    } else {
                        callbackContext.error("Error while saving video");
                    }
                } else {
                    callbackContext.error("Requires permission to save video.");
                }
            }
        } catch ( Exception e) {
            // Catches everything, including the RuntimeExceptions from copyFile and
            // saveVideoToMediaStore, logs the details and sends a fixed message.
            Log.e("Base64ToGallery", "An exception occured while saving video: " + e.toString());
            callbackContext.error("An exception occured while saving the video");
        }

        // execute ignores this value and returns true itself.
        return true;
    }

    /**
     * Decode Base64 JPEG image string and save to Camera Roll
     * @param base64String JPEG data as base64 string
     * @param callbackContext callback for return
     * @return always true
     */
    private boolean saveBase64Image(String base64String, CallbackContext callbackContext) {
        try {
            if (base64String.isEmpty()) {
                callbackContext.error("Missing base64 string");
            }

            // Base64.DEFAULT tolerates line breaks. Malformed input throws
            // IllegalArgumentException, which the catch below turns into an error callback.
            byte[] decodedBytes = Base64.decode(base64String, Base64.DEFAULT);
            // decodeByteArray returns null instead of throwing when the bytes are not a readable
            // image, so the null check below handles that case.
            Bitmap image = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);

            if (image == null) {
                callbackContext.error("The image could not be decoded");
            }
            else {
                if (Build.VERSION.SDK_INT >= scopedStorageSdk) {
                    // saveBitmapToMediaStore throws on failure, so success is sent only after the
                    // image has been written and published.
                    callbackContext.success(saveBitmapToMediaStore(image));
                } else {
                    if (PermissionHelper.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        // The decoded JPEG is re-encoded as PNG, so the original JPEG bytes are
                        // not kept.
                        File imageFile = saveBitmapToFile(image);
                        scanMediaFile(imageFile);
                        if (imageFile != null) {
                            callbackContext.success(imageFile.toString());
                        } else {
                            callbackContext.error("Error while saving image");
                        }
                    } else {
                        callbackContext.error("Requires permission to save image");
                    }
                }
            }
        }
        catch (Exception e) {
            Log.e("Base64ToGallery", "An exception occured while saving image: " + e.toString());
            callbackContext.error("An exception occured while saving image");
        }

        return true;
    }

    /**
     * Saves a Bitmap to the Photos or Gallery in an older device.
     * @param image the image to be saved.
     * @return the saved file, or null on error.
     */
    private File saveBitmapToFile(Bitmap image) {
        File imageFile = null;

        try {
            String dateTime = new SimpleDateFormat("yyyyMMdd_HHmmssSSS").format(new Date());
            File directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

            if (!directory.exists()) {
                directory.mkdirs();
            }

            // The .png extension matches the format passed to compress below; the timestamp
            // pattern is the same one used for video names.
            imageFile = new File(directory, "IMG_" + dateTime + ".png");
            FileOutputStream os = new FileOutputStream(imageFile);

            // PNG is lossless, so the quality value 100 has no effect on the output.
            image.compress(Bitmap.CompressFormat.PNG, 100, os);
            os.flush();
            os.close();
        } catch (Exception e) {
            // Any failure, such as a directory or stream error, makes the method return null so
            // the caller can report it.
            Log.e("Base64ToGallery", "An exception occured while saving image: " + e.toString());
            imageFile = null;
        }

        return imageFile;
    }

    /**
     * Saves a Bitmap to the Photos or Gallery in a recent device.
     * @param image the image to be saved.
     * @return the saved file's name without extension.
     */
    private String saveBitmapToMediaStore(Bitmap image) {
        try {
            String dateTime = new SimpleDateFormat("yyyyMMdd_HHmmssSSS").format(new Date());
            String saveFilename = "IMG_" + dateTime;

            ContentValues contentValues = new ContentValues();
            // DISPLAY_NAME carries the .png extension but the returned name does not, so
            // IMG_<date>_140509123.png is stored while IMG_<date>_140509123 is returned.
            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, saveFilename + ".png");
            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
            // The file goes under Pictures/ in shared storage. RELATIVE_PATH and IS_PENDING exist
            // from Android Q onward, which the R threshold covers.
            contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, "Pictures/");

            // IS_PENDING set to 1 keeps the row hidden from other apps while the bytes are
            // written.
            contentValues.put(MediaStore.MediaColumns.IS_PENDING, 1);

            ContentResolver resolver = this.cordova.getActivity().getApplicationContext().getContentResolver();

            // Creates the pending row on the primary external volume and returns its content URI,
            // which is used both for writing and for the later update.
            Uri uri = resolver.insert(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), contentValues);

            OutputStream fileOutputStream = resolver.openOutputStream(uri);
            image.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
            // Closed, and so written out, before the image stops being pending.
            fileOutputStream.close();
            // Clearing first means the update changes only IS_PENDING and leaves name, type and
            // path as inserted.
            contentValues.clear();
            contentValues.put(MediaStore.MediaColumns.IS_PENDING, 0);
            // Setting IS_PENDING back to 0 publishes the image to the gallery.
            resolver.update(uri, contentValues, null, null);

            return saveFilename;
        }
        catch (Exception e) {
            Log.e("Base64ToGallery", "An exception occurred while saving image: " + e.toString());
            // Rethrown unchecked so the catch in saveBase64Image sends the error callback.
            throw new RuntimeException(e);
        }
    }

    /**
     * Saves a video file to the Photos or Gallery in a recent device.
     * @param sourceFile the video file to be saved.
     * @param newFilename the filename to save the video as with '.mp4' extension
     */
    private void saveVideoToMediaStore(File sourceFile, String newFilename) {
        InputStream inputStream = null;
        OutputStream outputStream = null;

        try {
            // The source is opened before the MediaStore row is created, so a missing source file
            // fails without creating any entry.
            inputStream = new FileInputStream(sourceFile);

            ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, newFilename);
            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
            contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, "Pictures/");

            contentValues.put(MediaStore.MediaColumns.IS_PENDING, 1);

            ContentResolver resolver = this.cordova.getActivity().getApplicationContext().getContentResolver();

            // Inserted into the video collection so the collection matches the video/mp4 MIME
            // type.
            Uri uri = resolver.insert(MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), contentValues);

            outputStream = resolver.openOutputStream(uri);

            // Copies in 16 KiB chunks; read returns -1 at end of stream and never 0 for a
            // non-empty buffer, so the > 0 test ends the loop exactly at the end.
            byte[] buf = new byte[16384];
            int len;
            while ((len = inputStream.read(buf)) > 0) {
                outputStream.write(buf, 0, len);
            }

            // Clearing first means the update carries only IS_PENDING = 0, which publishes the
            // video.
            contentValues.clear();
            contentValues.put(MediaStore.MediaColumns.IS_PENDING, 0);
            resolver.update(uri, contentValues, null, null);
        }
        catch (Exception e) {
            Log.e("Base64ToGallery", "An exception occurred while saving video: " + e.toString());
            // Rethrown unchecked so saveVideo's catch sends the error callback; the finally block
            // still closes both streams.
            throw new RuntimeException(e);
        }
        finally {
            // Close failures are only logged, so they never replace the original result or an
            // exception already in flight.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Log.d("SaveVideo", "Error closing input stream: " + e.getMessage());
                }
            }

            if (outputStream != null) {
                try {
                    outputStream.flush();
                    outputStream.close();
                } catch (IOException e) {
                    Log.d("SaveVideo", "Error flushing or closing output stream: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Copies a file to the file system
     * @param sourceFile the source file to copy
     * @param outputDirectory the directory to place the file
     * @param newFileName the filename for the new file
     * @return the file that was copied
     */
    private File copyFile(File sourceFile, File outputDirectory, String newFileName) {
        File destinationFile = null;

        // mkdir creates only the last directory level; saveVideo has already run mkdirs on the
        // same directory.
        if (outputDirectory.exists() || outputDirectory.mkdir()) {
            // Joined as plain strings, e.g. the Pictures path + "/" + VID_<date>_140509123.mp4.
            destinationFile = new File(outputDirectory.getPath() + File.separator + newFileName);
        } else {
            throw new RuntimeException("Destination folder does not exist and cannot be created.");
        }

        FileChannel input = null;
        FileChannel output = null;
        try {
            // The FileInputStream is reachable only through its channel, and closing the channel
            // also closes the stream.
            input = new FileInputStream(sourceFile).getChannel();
        } catch (FileNotFoundException e) {
            throw new RuntimeException("Source file not found: " + sourceFile + ", error: " + e.getMessage());
        }

        try {
            output = new FileOutputStream(destinationFile).getChannel();
        } catch (FileNotFoundException e) {
            // The input channel is closed by hand here because the finally block below covers only
            // the transfer step.
            try {
                input.close();
            } catch (IOException closeError) {
                Log.d("SaveVideo", "Error closing input file channel: " + closeError.getMessage());
            }
            throw new RuntimeException("Copy file not found: " + destinationFile + ", error: " + e.getMessage());
        }

        try {
            input.transferTo(0, input.size(), output);
        } catch (IOException e) {
            throw new RuntimeException("Error transfering file, error: " + e.getMessage());
        } finally {
            // Both channels are closed whether or not the transfer succeeded; errors while closing
            // are logged, not thrown.
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    Log.d("SaveVideo", "Error closing input file channel: " + e.getMessage());
                }
            }

            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    Log.d("SaveVideo", "Error closing output file channel: " + e.getMessage());
                }
            }
        }

        return destinationFile;
    }

    /**
     * Instructs the system to scan the media file.
     * @param file to scan.
     */
    private void scanMediaFile(File file) {
        // The legacy scanner broadcast runs only on the pre-R path, where the saved item has a
        // real file path.
        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(file);
        scanIntent.setData(contentUri);
        this.cordova.getActivity().sendBroadcast(scanIntent);
    }
}
