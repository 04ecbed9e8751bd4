/*
 * Provides Android bitmap helpers: Base64 conversion both ways, scaling to the screen width,
 * rotating by EXIF orientation, downsampling image files over 4 MiB, rendering a View, downloading
 * an image, and writing bitmaps to app, shared or Downloads storage. Most methods are static; only
 * createImageFile, fixOrientation and captureImage use the Activity held by an instance. In a
 * capture flow, captureImage hands the camera a FileProvider Uri for a temp file. fixOrientation
 * can then read that file's EXIF through getExifRotation and rewrite it upright with
 * correctOrientation and saveBitmapToFile. When storage permission is missing, the save methods
 * request it with code 100 and return an empty string rather than waiting for the answer.
 */
package tw.com.gartavan.app.scss12.schapp.tools.image;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.ContextCompat;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import app.core.AppLog;
import app.core.SchoolApp;

import files.FilePicker;

public class ImageTools {
    /**
     * Used by the instance methods for storage directories, Uri conversion, permission checks and
     * starting the camera.
     */
    private final Activity activity;
    static String TAG="ImageTools";
    public ImageTools(Activity activity) {
        this.activity = activity;
    }

    public static Bitmap decodeBase64Bitmap(String inBase64){
        // Base64.decode throws IllegalArgumentException on malformed input, and decodeByteArray
        // returns null for bytes that are not an image; that null is returned unchanged.
        byte[] decodedString = Base64.decode(inBase64, Base64.NO_WRAP);
        Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0,
                decodedString.length);
        return decodedByte;
    }

    /**
     * Returns null when the path is null or the file does not exist. Otherwise the image is scaled
     * to the width given by getScreenWidth().
     */
    public static Bitmap loadScaledBitmap(String  path) {
        if (path==null) return null;
        File imgFile = new  File(path);

        if(imgFile.exists())
        {
            Bitmap bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());

            // The height follows the source aspect ratio, and scaleBitmap recycles the full-size
            // decoded bitmap once the scaled copy exists.
            return scaleBitmap(bitmap,SchoolApp.getInstance().getScreenWidth());
        }
        return null;
    }


    /** 將bitmap轉為base64string
     *
     * @param bitmap 圖片
     * @return base64 字串
     */
    public static String encodeToBase64(Bitmap bitmap){
        ByteArrayOutputStream byteArrayBitmapStream = new ByteArrayOutputStream();
        // PNG is lossless, so the encoder ignores the quality value and photos give long strings.
        // NO_WRAP keeps the Base64 output on a single line.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayBitmapStream);
        byte[] bytes = byteArrayBitmapStream.toByteArray();
        byte[] encoded = Base64.encode(bytes, Base64.NO_WRAP);
        return new String(encoded);
    }


    /**
     * 壓縮圖片檔(大於 4mb 才壓縮)
     *
     * @param imagePath 圖片路徑
     * @return 圖片路徑
     */
    public static String compressIfLarge(Activity activity,String imagePath,String filename) {
        File file = new File(imagePath);
        // 4194304 bytes is 4 MiB. Only larger files whose path ends in png, jpg or jpeg (any case)
        // are processed. A missing file has length 0, so it falls through and the original path is
        // returned.
        if (file.length() > 4194304 && (
                imagePath.toLowerCase().endsWith("png")
                || imagePath.toLowerCase().endsWith("jpg")
                || imagePath.toLowerCase().endsWith("jpeg")
        )) {
            // The size ratio is rounded to a whole number: a 10 MiB file gives 2.5 → 3 and a 9 MiB
            // file gives 2.25 → 2. A file just over 4 MiB gives 1, which decodes at full size. The
            // decoder rounds inSampleSize down to a power of two.
            long sampleSize = Math.round((float) file.length() / 4194304);
            BitmapFactory.Options newOpts = new BitmapFactory.Options();
            // This decode loads the full image, and its size is only logged before the subsampled
            // decode below.
            Bitmap bitmap = BitmapFactory.decodeFile(imagePath, newOpts);
AppLog.debug(TAG,"size: "+bitmap.getByteCount()+" width: "+bitmap.getWidth()+" heigth:"+bitmap.getHeight());
            newOpts.inJustDecodeBounds = false;
            newOpts.inSampleSize = (int) sampleSize;
            bitmap = BitmapFactory.decodeFile(imagePath, newOpts);
AppLog.debug(TAG,"size: "+bitmap.getByteCount()+" width: "+bitmap.getWidth()+" heigth:"+bitmap.getHeight());
            // The EXIF data is read from the original path because the decoded bitmap carries
            // none. Rotating after subsampling means the rotated copy is made from the smaller
            // bitmap.
            bitmap=correctOrientation(bitmap,imagePath);
            // 保存圖片
            Bitmap.CompressFormat format=imagePath.toLowerCase().endsWith("png")?Bitmap.CompressFormat.PNG: Bitmap.CompressFormat.JPEG;

            // Returns the new file's path in the app's temp folder, or an empty string when
            // permission is missing or the write fails. The source file is not touched.
            return saveBitmapWithFormat(activity,bitmap,filename,format);

        }
        return imagePath;
    }
    /**
     * 建立拍照用的暫存圖檔
     *
     * @return 暫存檔
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
        // createTempFile inserts a random part between the prefix and the .jpg suffix, so names
        // stay unique even for two shots in the same second.
        String timeStamp = sdf.format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        // This is the app-specific external Pictures directory, which needs no storage permission.
        // If it is null, createTempFile falls back to the default temp directory.
        File storageDir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File imageFile = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
        return imageFile;
    }
    /**
     * 調整圖片尺寸
     *
     * @param bitmap 圖片
     * @param width  需調整的寬度
     * @return 調整後的圖片
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int width) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        Matrix matrix = new Matrix();
        // One factor is used for both axes, so the aspect ratio is kept. For example, 4000×3000
        // scaled to width 1080 gives a factor of 0.27 and a 1080×810 result. A target wider than
        // the source enlarges the image.
        float scaleWidth = (((float) width) / w); // 等比縮放
        matrix.postScale(scaleWidth, scaleWidth);
        // 生成圖片后將原圖回收
        Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
        // createBitmap can hand back the source itself when nothing changes, so the source is
        // recycled only when a new bitmap came back. Callers must not use the passed bitmap
        // afterwards.
        if (!bitmap.equals(scaledBitmap)&&!bitmap.isRecycled()) {
            bitmap.recycle();
        }
        return scaledBitmap;
    }
    /**
     * Connects on the calling thread, so it must run off the main thread, where Android throws on
     * network use. Returns null on IOException or when the stream does not decode to an image;
     * otherwise returns a bitmap scaled to the screen width.
     */
    public static Bitmap downloadBitmap(String path) {

        try {
            URL url = new URL(path);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setDoInput(true);
            conn.connect();

            InputStream inputStream = conn.getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            if (bitmap==null) return null;
            return scaleBitmap(bitmap,SchoolApp.getInstance().getScreenWidth());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;

    }

    /**
     * Draws a view, which need not be attached to a window, into a new width×height ARGB_8888
     * bitmap. The EXACTLY specs force that size, layout places the view at the origin, and draw
     * paints onto a Canvas backed by the bitmap.
     */
    public static Bitmap viewToBitmap(int width, int height, View view) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        int widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY);
        view.measure(widthSpec, heightSpec);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        view.draw(canvas);
        return bitmap;
    }

    /**
     * Maps the orientation tag to 0, 90, 180 or 270 degrees. It returns -1 for no readable EXIF,
     * an undefined or missing tag, a flipped or transposed orientation, or any exception, so
     * fixOrientation tests for a value above 0.
     */
    public static float getExifRotation(Context context, Uri uri) {
        try {
            ExifInterface exifInterface = getExifInterface(context, uri);
            if (exifInterface == null) {
                AppLog.debug(TAG, "exifInterface null");

                return -1f;
            }

            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_UNDEFINED);
            switch (orientation) {
                case ExifInterface.ORIENTATION_UNDEFINED:
                    AppLog.debug(TAG, "ORIENTATION_UNDEFINED null");

                    return -1;
                case ExifInterface.ORIENTATION_NORMAL:
                    return 0;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:

                    AppLog.debug(TAG, "default null");

                    return -1;
            }

        } catch (Exception e) {
            e.printStackTrace();
            AppLog.debug(TAG, "Exception null");

        }

        return -1;
    }

    public static ExifInterface getExifInterface(Context context, Uri uri) {
        try {
            String uriStr = uri.toString();
            if (uriStr.startsWith("file://")) {
                String path = uri.getPath();
                return path != null ? new ExifInterface(path) : null;
            } else if (uriStr.startsWith("content://")) {
                InputStream inputStream = context.getContentResolver().openInputStream(uri);
                return new ExifInterface(inputStream);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Returns true if CAMERA is already granted. Otherwise it starts the system request with code
     * 100 and returns false at once; the answer arrives later in the Activity's
     * onRequestPermissionsResult.
     */
    public static boolean checkCameraPermission(Activity activity) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, 100);
            return false;
        }
        return true;
    }
    /**
     * For 90 and 270 degrees the result's width and height are swapped. The input is recycled
     * unconditionally, so callers must use only the returned bitmap.
     */
    private static Bitmap rotateBitmap(Bitmap bitmap, int angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);

        Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

// 释放原始 Bitmap
        bitmap.recycle();
        return rotatedBitmap;
    }
    /**
     * 圖片方向調整
     *
     * @param bitmap 輸入圖片
     * @param path   圖片路徑
     * @return 新圖片
     */
    public static Bitmap correctOrientation(Bitmap bitmap, String path) {
        try {
            ExifInterface exif = new ExifInterface(path);
            // The tag defaults to ORIENTATION_NORMAL. Only the three plain rotations build a new
            // bitmap; normal, flipped, missing tags and any exception, including an unreadable
            // path, return the input unchanged.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:

                    return rotateBitmap(bitmap, 90);


                case ExifInterface.ORIENTATION_ROTATE_180:
                    return rotateBitmap(bitmap, 180);
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return rotateBitmap(bitmap, 270);
            }
        } catch (Exception e) {
        }
        return bitmap;
    }
    /**
     * Writes the bitmap as filename.png into the shared Downloads folder and returns its path. It
     * returns an empty string on IOException or when the image read permission for the running API
     * level is absent, in which case the permission is requested with code 100.
     */
    public static String saveToDownloads(Activity activity, Bitmap bitmap, String filename) {
        String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? Manifest.permission.READ_MEDIA_IMAGES
                : Manifest.permission.READ_EXTERNAL_STORAGE;

        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            try {
                OutputStream fos;
                // Before Android 10 the file goes straight into the public Downloads directory.
                // From Android 10 on, a MediaStore Downloads row is inserted with RELATIVE_PATH
                // Downloads and the PNG is streamed through its content Uri.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    String imagesDir = Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_DOWNLOADS
                    ).getPath();
                    File image = new File(imagesDir, filename + ".png");
                    AppLog.debug(TAG, "file = " + image.getAbsolutePath());

                    fos = new FileOutputStream(image);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    fos.flush();
                    fos.close();
                    return image.getAbsolutePath();
                } else {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, filename + ".png");
                    contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
                    Uri imageUri = activity.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues);

                    fos = activity.getContentResolver().openOutputStream(imageUri);
                    if (fos != null) {
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                        fos.flush();
                        fos.close();
                        // The path returned here is whatever FilePicker.getPath resolves for the
                        // new MediaStore Uri. If openOutputStream gives null, the method falls
                        // through to the empty string.
                        return FilePicker.getPath(activity, imageUri);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{permission}, 100);
        }
        return "";
    }

    /**
     * Writes PNG data to dir/fileName exactly as named, adding no extension and overwriting any
     * existing file. There is no permission check, so dir must be writable by the app. Returns the
     * absolute path, or an empty string on IOException.
     */
    public static String saveBitmapToFile(Bitmap bitmap, String dir, String fileName) {
        try {
            OutputStream fos;
            File image ;
            image = new File(dir, fileName);
            AppLog.debug(TAG, "file = " + image.getAbsolutePath());
            fos = new FileOutputStream(image);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            fos.close();

            return image.getAbsolutePath();

        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }


    public static String saveBitmap(Activity activity, Bitmap bitmap, String filename) {
        return saveBitmapWithFormat(
                activity
                , bitmap
                , filename
                , Bitmap.CompressFormat.PNG
        );
    }
    public static String saveBitmapWithFormat(Activity activity, Bitmap bitmap, String filename, Bitmap.CompressFormat format) {
        // Only JPEG maps to .jpg; PNG and any other format get .png.
        String extension=format== Bitmap.CompressFormat.JPEG?".jpg":".png";
        String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? Manifest.permission.READ_MEDIA_IMAGES
                : Manifest.permission.READ_EXTERNAL_STORAGE;

        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            try {
                OutputStream fos;
                String folderName="temp";
                // Before Android 10 the target is <external storage>/<package name>/temp, created
                // if missing. From Android 10 on it is the app-specific external files directory
                // named temp; if that is null the method returns an empty string.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {

                    File folder=new File(Environment.getExternalStorageDirectory().toString() + "/" + activity.getPackageName(), folderName);
                    if(!folder.exists()){
                        AppLog.debug(TAG,"Directory not exist!");
                        folder.mkdirs();
                    }
                    File image = new File(folder.getAbsolutePath() + "/" + filename+extension );

                    AppLog.debug(TAG, "file = " + image.getAbsolutePath());
                    fos = new FileOutputStream(image);
                    bitmap.compress(format, 100, fos);
                    fos.flush();
                    fos.close();
                    return image.getAbsolutePath();
                } else {
                    File file = activity.getExternalFilesDir(folderName);
                    if (file != null) {
                        File myFile = new File(file.getAbsolutePath().concat("/").concat(filename+extension));
                        fos = new FileOutputStream(myFile);
                        // Closing the buffered stream flushes it and also closes fos.
                        final OutputStream outputStream = new BufferedOutputStream(fos);
                        bitmap.compress(format, 100, outputStream);
                        outputStream.close();
                        return myFile.getAbsolutePath();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{permission}, 100);
        }
        return "";
    }

    /**
     * Returns false only for a null file; otherwise it returns true whether or not a rotation was
     * needed or the rewrite worked. For a 90, 180 or 270 EXIF angle, the file is decoded at screen
     * width, rotated upright and written back under its own name as PNG data, so the saved image
     * is also resized to the screen width.
     */
    public boolean fixOrientation(File file) {
        if (file != null) {
            // getExifRotation takes a Uri, so the file is converted through FilePicker. Only a
            // positive angle triggers the rewrite; 0 and -1 leave the file alone.
            Uri uri= FilePicker.getUri(activity,file);
            float rotate = getExifRotation(activity, uri);
            String filePath = file.getAbsolutePath();
            if (rotate>0) {//需旋轉

                Bitmap bitmap=loadScaledBitmap(filePath);
                bitmap=correctOrientation(bitmap,filePath);
                saveBitmapToFile(bitmap,file.getParentFile().getAbsolutePath(),file.getName());
            };


            return true;

        } else {
            return false;

        }
    }


    /**
     * Starts the camera app with request code 9981, telling it to write into a new temp file
     * exposed through FileProvider, and returns that file at once; the file stays empty until the
     * camera finishes. Returns null when CAMERA is not granted (it is then requested with code
     * 100), when no activity handles ACTION_IMAGE_CAPTURE, or when the temp file cannot be
     * created.
     */
    public File captureImage() {
        File imageFile=null;
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (takePictureIntent.resolveActivity(activity.getPackageManager()) != null) {
                // Create the File where the photo should go

                try {
                    imageFile = createImageFile();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                // The authority <package name>.fileprovider must match a declared FileProvider
                // whose paths cover the Pictures files directory; otherwise getUriForFile throws
                // IllegalArgumentException.
                String authority = String.format("%s.fileprovider", activity.getPackageName());
                if (imageFile != null) {
                    Uri photoURI = FileProvider.getUriForFile(activity, authority, imageFile);
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                    activity.startActivityForResult(takePictureIntent, 9981);
                }
            }
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, 100);
        }
        return imageFile;

    }
}
