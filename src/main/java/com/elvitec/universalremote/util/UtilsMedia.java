/*
 * Static helpers over the MediaStore and image files. getLocalDirectories lists the distinct
 * folders that hold media of one type on the app's storage volumes. getContentFolders lists the
 * files lying directly inside one such folder, with their content URIs. Images are decoded through
 * getCorrectlyOrientedImage, which downsamples to about 1024 px and applies the EXIF rotation;
 * fileBase64 and both createTmpFile variants recompress that result as JPEG at quality 70. The
 * createTmpFile variants share one temporary directory that is emptied before every write, so each
 * call deletes the file returned by the previous one.
 */
package com.elvitec.universalremote.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.core.content.ContextCompat;

import com.elvitec.universalremote.common.CommonStorage;
import com.elvitec.universalremote.struct.MediaType;
import com.elvitec.universalremote.struct.str_content;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public class UtilsMedia {
    /**
     * Returns one entry per distinct folder that holds media of the given type, with the folder
     * name and absolute path set and the other fields null. Folders come in the provider's row
     * order. Any exception returns whatever was collected up to that point.
     */
    public static List<str_content> getLocalDirectories(
        Context context,
        MediaType type
    ) {
        List<str_content> result = new ArrayList<>();
        List<File>        added  = new ArrayList<>();
        // The images collection is the fallback when the type matches none of the cases below.
        Uri                   uri  = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        switch (type) {
            case TYPE_AUDIO -> uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            case TYPE_VIDEO -> uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            case TYPE_IMAGE -> uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        }

        File[] listFile = ContextCompat.getExternalFilesDirs(
            context,
            null
        );

        if (listFile.length == 0) {
            listFile = ContextCompat.getExternalFilesDirs(
                context,
                null
            );
        }

        // Restrict the query to the storage roots that hold the app's external dirs
        String selection = "";
        for (int i = 0; i < listFile.length; i++) {
            File file = listFile[i];
            if (file != null) {
                String absolutePath = file.getAbsolutePath();
                // The storage root is the path before "/Android".
                // "/storage/emulated/0/Android/data/x/files" gives "/storage/emulated/0", so the
                // whole tree of each volume is searched.
                String raiz         = absolutePath.substring(0, absolutePath.indexOf("/Android"));

                // Each root becomes a prefix match on the _data column. Two roots give "_data like
                // '/a%'  OR _data like '/b%' ".
                selection = selection + (i > 0 ? " OR " : "") + "_data like '" + raiz + "%' ";
            }
        }

        final String[] columns = new String[]{
            MediaStore.Files.FileColumns.DATA,
            MediaStore.Files.FileColumns.DATE_ADDED,
            MediaStore.Files.FileColumns.SIZE
        };

        try {
            Cursor cursor = context.getContentResolver().query(uri, columns, selection, null, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        @SuppressLint("Range")
                        File file = new File(
                            cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA))
                        );
                        // The parent directory is the folder key. File equality compares paths, so
                        // each folder is reported once, however many files it holds.
                        if (!added.contains(file.getParentFile())) {
                            added.add(file.getParentFile());

                            result.add(new str_content(
                                file.getParentFile().getName(),
                                null,
                                file.getParentFile().getAbsolutePath(),
                                null,
                                null,
                                null
                            ));
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Lists media of the given type that lie directly in folder, newest first by date added. Each
     * entry holds title, artist, content URI, date added, size and file path. Returns an empty
     * list when nothing matches.
     */
    public static List<str_content> getContentFolders(
        Context context,
        MediaType type,
        String   folder
    ) {
        List<str_content> result       = new ArrayList<>();
        Cursor            cursor;
        // Each row id is appended to MEDIA_URI, while queryUri is the collection that gets
        // queried; both follow the type.
        Uri               MEDIA_URI    = MediaStore.Images.Media.getContentUri("external");
        Uri               queryUri     = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        switch (type) {
            case TYPE_AUDIO -> {
                queryUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                MEDIA_URI = MediaStore.Audio.Media.getContentUri("external");
            }
            case TYPE_VIDEO -> {
                queryUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                MEDIA_URI = MediaStore.Video.Media.getContentUri("external");
            }

            case TYPE_IMAGE -> {
                queryUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                MEDIA_URI = MediaStore.Images.Media.getContentUri("external");
            }
        }

        // The sixth column is the artist for audio and the modification date for other types. That
        // is why the artist lookup below finds no column for those types.
        final String[] columns = {
            MediaStore.Files.FileColumns.DATA,
            MediaStore.Files.FileColumns.DATE_ADDED,
            MediaStore.Files.FileColumns.SIZE,
            MediaStore.Files.FileColumns._ID,
            MediaStore.Files.FileColumns.TITLE,
            (type == MediaType.TYPE_AUDIO ? MediaStore.Audio.Media.ARTIST : MediaStore.Files.FileColumns.DATE_MODIFIED),
            MediaStore.Files.FileColumns.MIME_TYPE
        };
        // Direct children of the folder only, not files in its subfolders
        final String   selection     = MediaStore.Files.FileColumns.DATA + " LIKE ? AND " +
            MediaStore.Files.FileColumns.DATA + " NOT LIKE ? ";
        // For the folder "/sdcard/Music", "/sdcard/Music/a.mp3" matches the first pattern, and
        // "/sdcard/Music/Live/b.mp3" is excluded by the second.
        final String   selectionPath = folder + "/%";
        final String   selectionDeep = folder + "/%/%";
        final String[] selectionArgs = new String[]{selectionPath, selectionDeep};
        final String   sortOrder;
        if (type == MediaType.TYPE_AUDIO) {
            sortOrder = MediaStore.Audio.AudioColumns.DATE_ADDED + " DESC ";
        } else {
            sortOrder = MediaStore.Files.FileColumns.DATE_ADDED + " DESC ";
        }

        cursor = context.getContentResolver().query(
            queryUri,
            columns,
            selection,
            selectionArgs,
            sortOrder
        );

        // A null cursor and an empty result both return the empty list, and the cursor is closed
        // when there is one.
        if (cursor == null || cursor.getCount() == 0) {
            if (cursor != null) {
                cursor.close();
            }
            return result;
        }

        cursor.moveToFirst();

        do {
            @SuppressLint("Range")
            long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Files.FileColumns._ID));

            @SuppressLint("Range")
            String title = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.TITLE));

            @SuppressLint("Range")
            String artist;
            // getColumnIndex returns -1 when the projection has no ARTIST column, which holds for
            // every type except audio, so artist stays null.
            if (cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST) != -1) {
                artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
            } else {
                artist = null;
            }

            @SuppressLint("Range")
            String filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));

            // Date added and size are kept as the strings the cursor returns; MediaStore stores
            // the date in seconds since the epoch.
            @SuppressLint("Range")
            String dateTime = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATE_ADDED));

            @SuppressLint("Range")
            String size = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.SIZE));

            // The content URI is the collection URI plus "/" and the row id, so the item is opened
            // through the resolver rather than by its path.
            String mediaUri = MEDIA_URI.toString() + "/" + id;

            result.add(new str_content(title, artist, mediaUri, dateTime, size, filePath));
        } while (cursor.moveToNext());

        cursor.close();

        return result;
    }


    /**
     * Finds or creates a MediaStore image URI for a file. An existing row with the same path is
     * used first. Otherwise a missing file gives null, and an existing file is registered.
     */
    public static Uri getImageContentUri(Context context, File imageFile) {
        final String filePath = imageFile.getAbsolutePath();

        Cursor cursor = context.getContentResolver().query(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            new String[]{MediaStore.Images.Media._ID},
            MediaStore.Images.Media.DATA + "=? ",
            new String[]{filePath}, null
        );

        // The row id is appended to the images collection to form the URI of the row that was
        // found.
        if (cursor != null && cursor.moveToFirst()) {
            @SuppressLint("Range") int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            cursor.close();
            return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + id);
        }

        if (cursor != null) {
            cursor.close();
        }

        if (imageFile.exists()) {
            // From API 29 the file's bytes are copied into a new entry instead of the file itself
            // being indexed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentResolver resolver = context.getContentResolver();
                Uri             pictureCollection = MediaStore.Images.Media.getContentUri(
                    MediaStore.VOLUME_EXTERNAL_PRIMARY
                );

                ContentValues pictureDetails = new ContentValues();
                pictureDetails.put(MediaStore.Images.Media.DISPLAY_NAME, imageFile.getName());
                pictureDetails.put(
                    MediaStore.Images.Media.MIME_TYPE,
                    "image/jpg"
                );
                // Each call puts its copy in its own random subfolder of DCIM. The copy's path
                // therefore differs from filePath, and the lookup at the top does not find it.
                pictureDetails.put(
                    MediaStore.Images.Media.RELATIVE_PATH,
                    Environment.DIRECTORY_DCIM + "/" + UUID.randomUUID().toString()
                );
                // IS_PENDING set to 1 keeps the new entry hidden from other apps while its bytes
                // are written.
                pictureDetails.put(MediaStore.Images.Media.IS_PENDING, 1);

                Uri pictureContentUri = resolver.insert(pictureCollection, pictureDetails);

                // The same ContentValues is reused to hold only IS_PENDING=0, for the update that
                // publishes the entry.
                pictureDetails.clear();
                pictureDetails.put(MediaStore.Images.Media.IS_PENDING, 0);
                if (pictureContentUri != null) {
                    // the new entry gets the file's bytes before it is shown to other apps
                    try (OutputStream out = resolver.openOutputStream(pictureContentUri)) {
                        out.write(Files.readAllBytes(imageFile.toPath()));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // The update runs after the catch, so the entry is published even if the copy
                    // threw.
                    resolver.update(
                        pictureContentUri,
                        pictureDetails,
                        null,
                        null
                    );
                }

                // This is null when the insert returned no URI.
                return pictureContentUri;
            } else {
                // Before API 29 the new row just points its DATA column at the existing file.
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, filePath);

                return context.getContentResolver().insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    values
                );
            }
        } else {
            return null;
        }
    }

    /**
     * Collects the file path of every row in the external images collection, in the provider's
     * default order.
     */
    public static ArrayList<String> getAllShownImagesPath(Activity activity) {
        ArrayList<String> listOfAllImages = new ArrayList<>();
        Uri               uri             = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[]          projection      = {MediaStore.Images.Media.DATA};
        Cursor            cursor          = activity.getContentResolver().query(uri, projection, null, null, null);
        int               column_index_data = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);

        while (cursor.moveToNext()) {
            String absolutePathOfImage = cursor.getString(column_index_data);
            listOfAllImages.add(absolutePathOfImage);
        }

        cursor.close();

        return listOfAllImages;
    }

    /**
     * Returns the oriented, downscaled image at the given path as Base64 of a quality-70 JPEG.
     * Base64.DEFAULT breaks the text into lines. Any failure gives null.
     */
    public static String fileBase64(Context context, String image) {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            getCorrectlyOrientedImage(
                context,
                Uri.fromFile(new File(image))
            ).compress(Bitmap.CompressFormat.JPEG, 70, byteArrayOutputStream);
            return Base64.encodeToString(
                byteArrayOutputStream.toByteArray(),
                Base64.DEFAULT
            );
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    /**
     * Maps the EXIF orientation of the file at imagePath to clockwise degrees. The plain rotations
     * give 90, 180 or 270; normal, mirrored, missing or unreadable orientation gives 0.
     */
    public static int getCameraPhotoOrientation(Context context, Uri imageUri, String imagePath) {
        int rotate = 0;

        try {
            File            imageFile      = new File(imagePath);
            ExifInterface   exif           = new ExifInterface(imageFile.getAbsolutePath());
            int             orientation    = exif.getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL
            );

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
            }

            Log.i("RotateImage", "Exif orientation: " + orientation);
            Log.i("RotateImage", "Rotate value: " + rotate);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return rotate;
    }

    /**
     * Decodes the image at the URI in two passes and returns it upright. The first pass reads only
     * the dimensions. The second decodes the pixels, downsampled when needed, and the result is
     * rotated by the EXIF angle.
     */
    public static Bitmap getCorrectlyOrientedImage(
        Context context,
        Uri image
    ) throws IOException {
        InputStream          input   = context.getContentResolver().openInputStream(image);
        BitmapFactory.Options options = new BitmapFactory.Options();

        // With inJustDecodeBounds set, only outWidth and outHeight are filled and no bitmap is
        // allocated. The stream is used up by this pass, so it is opened again for the real
        // decode.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(input, null, options);
        input.close();

        int rotatedWidth, rotatedHeight;
        // EXIF is read from the URI's path. For the file URIs that fileBase64 and createTmpFile
        // pass in, that path is the file path.
        int orientation = getCameraPhotoOrientation(context, image, image.getPath());

        // For 90 and 270 degrees the sides are swapped, so the size limit is checked against the
        // upright image.
        if (orientation == 90 || orientation == 270) {
            rotatedWidth  = options.outHeight;
            rotatedHeight = options.outWidth;
        } else {
            rotatedWidth  = options.outWidth;
            rotatedHeight = options.outHeight;
        }

        Bitmap srcBitmap;
        input = context.getContentResolver().openInputStream(image);
        // If either side is over 1024, the decode is subsampled by the larger ratio truncated to
        // an int. 3000x2000 gives ratios 2.93 and 1.95, so inSampleSize is 2 and the bitmap is
        // 1500x1000. A 1500 px side gives a ratio of 1.46, a sample size of 1 and no reduction.
        if (rotatedWidth > 1024 || rotatedHeight > 1024) {
            float widthRatio  = ((float) rotatedWidth) / ((float) 1024);
            float heightRatio = ((float) rotatedHeight) / ((float) 1024);
            float maxRatio    = Math.max(widthRatio, heightRatio);

            options = new BitmapFactory.Options();
            options.inSampleSize = (int) maxRatio;
            srcBitmap = BitmapFactory.decodeStream(
                input,
                null,
                options
            );
        } else {
            srcBitmap = BitmapFactory.decodeStream(input);
        }
        input.close();

        // Rotation builds a new, filtered bitmap through a matrix. With an angle of 0 the decoded
        // bitmap is returned as it is.
        if (orientation > 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(orientation);
            srcBitmap = Bitmap.createBitmap(
                srcBitmap,
                0,
                0,
                srcBitmap.getWidth(),
                srcBitmap.getHeight(),
                matrix,
                true
            );
        }

        return srcBitmap;
    }

    /**
     * Reads the SIZE column of the first row returned by the query on the URI. If any step throws,
     * such as on a null cursor or an empty result, the result is 0.
     */
    @SuppressLint("Range")
    public static long getFileSize(Context context, Uri fileUri) {
        long result;

        try (Cursor cursor = context.getContentResolver().query(
                fileUri,
                null,
                null,
                null,
                null
            )) {
            int columnIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.SIZE);
            cursor.moveToFirst();
            result = cursor.getLong(columnIndex);
        } catch (Exception e) {
            result = 0;
        }

        return result;
    }

    public static String getMimeType(Context context, Uri uri) {
        String mimeType = null;

        try {
            // Content URIs ask their provider for the type; every other URI is typed by its file
            // extension.
            if (uri.getScheme() != null && uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
                mimeType = context.getContentResolver().getType(uri);
            } else {
                String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());

                // The extension is lowercased before lookup, so "photo.JPG" maps the same as
                // "photo.jpg". An unknown extension or any exception yields null.
                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
            }
        } catch (Exception e) {
            e.printStackTrace();
            mimeType = null;
        }

        return mimeType;
    }

    /**
     * Writes the oriented, downscaled image at imagePath as a quality-70 JPEG into the temporary
     * media directory under the same file name, and returns that file.
     */
    public static File createTmpFile(Context context, String imagePath) throws IOException {
        Bitmap bitmap;

        // Clearing first deletes every earlier temporary file, including files already returned to
        // callers.
        clearMediaTmp(context);

        File file   = new File(imagePath);

        bitmap = getCorrectlyOrientedImage(context, Uri.fromFile(file));

        File result = CommonStorage.getPathMediaTmp(context, file.getName());

        FileOutputStream fOut = new FileOutputStream(result);

        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, fOut);

        fOut.flush();
        fOut.close();

        // The bitmap was created in this method, so it is recycled once it has been written.
        bitmap.recycle();

        return result;
    }

    /**
     * Works like the variant above but takes a ready bitmap. The caller's bitmap is recycled, so
     * it must not be used after this call.
     */
    public static File createTmpFile(Context context, final String name, Bitmap bitmap) throws IOException {
        clearMediaTmp(context);

        File fileTmp = CommonStorage.getPathMediaTmp(context, name);

        FileOutputStream fOut = new FileOutputStream(fileTmp);

        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, fOut);

        fOut.flush();
        fOut.close();

        bitmap.recycle();

        return fileTmp;
    }

    /**
     * Empties the temporary media directory, which is found as the parent of a path built for a
     * placeholder name. Failures are only printed.
     */
    private static void clearMediaTmp(Context context) {
        try {
            File   path  = CommonStorage.getPathMediaTmp(context, "none");
            File[] files = Objects.requireNonNull(path.getParentFile()).listFiles();

            // listFiles returns null when the directory is missing or unreadable, and then nothing
            // is deleted.
            for (int i = 0; files != null && i < files.length; i++) {
                files[i].delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
