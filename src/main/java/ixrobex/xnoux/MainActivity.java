/*
 * Acts as a launcher that secures storage permission and, on first run, unpacks the APK's assets
 * entries into the app's external files directory on a worker thread. It then writes a marker file
 * and opens Kirikiroid2. Later launches find the marker and go straight to Kirikiroid2. Progress
 * and error text reach the loading TextView through postMessage, which posts to mHandler on the
 * main thread. copyAsset and copyDataRec copy the asset tree under a folder in the external
 * storage root instead.
 */
package ixrobex.xnoux;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class MainActivity extends Activity {

    private static final String TAG = "Main2Activity";
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    /**
     * Matched in onRequestPermissionsResult to pick out this activity's storage request.
     */
    private static int REQUEST_PERMISSION_CODE = 1;
    private TextView loading;
    /**
     * Created while the activity is constructed on the main thread, so everything posted to it
     * updates views safely from the worker thread.
     */
    private Handler mHandler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        loading = findViewById(R.id.loading);
        // Runs after loading is found because startTransform's messages write into it.
        checkPermission();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PERMISSION_CODE) {
            // One permission is requested, so normally one result arrives: granted continues setup
            // and denied closes the launcher. An interrupted request yields empty arrays and does
            // nothing.
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    startTransform();
                } else {
                    finish();
                }
            }
        }
    }

    /**
     * 检查存储权限，已授权则开始释放资源
     */
    private void checkPermission() {
        // Above API 21 the permission is checked and requested if needed, while on API 21 and
        // below setup continues directly.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, PERMISSIONS_STORAGE, REQUEST_PERMISSION_CODE);
            } else {
                startTransform();
            }
        } else {
            startTransform();
        }
    }


    private void startTransform() {
        // The lybh marker in the external files directory records a finished extraction.
        if (isInstall2()) {
            jump();
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // On failure no marker is written and no jump happens, so the error text stays
                    // on screen and the next launch tries again.
                    if (copyAsset2()) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The marker is written only after a successful extraction, and it
                                // is created on the main thread before leaving.
                                setInstall2();
                                jump();
                            }
                        });
                    }
                }
            }).start();
        }
    }

    private void setInstall2() {
        File xnouxFile = new File(getExternalFilesDir("") + File.separator + "lybh");
        try {
            // createNewFile returns false without throwing if the file already exists, and any IO
            // failure is only printed, which means extraction repeats next launch.
            xnouxFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private boolean isInstall2() {
        File xnouxFile = new File(getExternalFilesDir("") + File.separator + "lybh");
        if (xnouxFile.exists()) {
            return true;
        }
        return false;
    }

    public boolean copyAsset() {
        // mkdir makes only this last directory, and the app's files directory already exists.
        File preferenceFile = new File(getFilesDir() + File.separator + ".preference");
        if (!preferenceFile.exists()) {
            preferenceFile.mkdir();
        }
        // A failed copy here is shown but does not stop the tree copy, since copyDataToSdcard
        // handles its own errors.
        copyDataToSdcard(this,
                "recentpath.xml",
                preferenceFile.getAbsolutePath() + File.separator + "recentpath.xml");

        try {
            // An empty path starts at the asset root, and copyAsset returns false only if an
            // exception escapes copyDataRec.
            copyDataRec("", "");
            return true;
        } catch (Exception e) {
            postMessage(e.getMessage());
            e.printStackTrace();
        }
        return false;
    }

    public boolean copyAsset2() {
        File preferenceFile = new File(getFilesDir() + File.separator + ".preference");
        if (!preferenceFile.exists()) {
            preferenceFile.mkdir();
        }
        copyDataToSdcard(this,
                "recentpath.xml",
                preferenceFile.getAbsolutePath() + File.separator + "recentpath.xml");


        try {
            // The APK itself is opened as a zip, and its assets entries are written under the
            // external files directory.
            return extractFolder(getExternalFilesDir(""), new File(getPackageResourcePath()));
        } catch (Exception e) {
            postMessage(e.getMessage());
            e.printStackTrace();
        }
        return false;

    }

    private boolean extractFolder(File extractTo, File zipFile) throws ZipException, IOException {
        // try-with-resources closes the zip even when an entry copy throws, and any IO error
        // propagates to copyAsset2.
        try (ZipFile zip = new ZipFile(zipFile)) {
            String newFullPath = extractTo.getAbsolutePath();
            new File(newFullPath).mkdir();
            for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements(); ) {
                ZipEntry entry = entries.nextElement();
                String name = entry.getName();

                Log.e(TAG, "currentEntry name is " + name);
                // For example, an entry named assets/x.xp3 becomes
                // <externalFilesDir>/assets/x.xp3.
                if (name.startsWith("assets")) {
                    postMessage("开始释放资源：" + name);
                    File destinationPath = new File(newFullPath, name);
                    // Parent directories are created for every matching entry, and directory
                    // entries produce nothing more.
                    destinationPath.getParentFile().mkdirs();
                    if (!entry.isDirectory()) {
                        BufferedInputStream is = new BufferedInputStream(zip.getInputStream(entry));
                        byte data[] = new byte[1024 * 1024];
                        BufferedOutputStream dest = new BufferedOutputStream(new FileOutputStream(destinationPath), 1024 * 1024);
                        int b;
                        // Copies in 1 MiB chunks until read returns -1 at the end of the entry.
                        while ((b = is.read(data, 0, 1024 * 1024)) != -1) {
                            dest.write(data, 0, b);
                        }
                        dest.flush();
                        dest.close();
                        is.close();
                    }
                }
            }
            return true;
        }
    }

    public void copyDataRec(String src, String dstdir) throws Exception {
        // list returns an asset's children, so a non-empty result is treated as a directory and an
        // empty result as a file.
        String files[] = getAssets().list(src);

        if (files.length > 0) {
            String dstDir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator
                    + "lybh.mndyyyzishanghuoche" + File.separator + dstdir;
            File dst = new File(dstDir);
            if (!dst.exists()) {
                dst.mkdirs();
                Log.e(TAG, "创建文件夹 " + dst.getAbsolutePath());
            }
            for (int i = 0; i < files.length; i++) {
                // At the root no separator is added, so top-level asset a maps to
                // copyDataRec("a","a"), and its child b maps to "a/b".
                if (!src.equals(""))
                    copyDataRec(src + File.separator + files[i], dstdir + File.separator + files[i]);
                else
                    copyDataRec(files[i], dstdir + files[i]);
            }

        } else {
            String dstDir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator
                    + "lybh.mndyyyzishanghuoche" + File.separator + dstdir;
            // Leaf assets are copied into the same lybh.mndyyyzishanghuoche tree, and an empty
            // asset directory also lands here, where its open fails inside copyDataToSdcard.
            copyDataToSdcard(this, src, dstDir);
        }
    }


    public void copyDataToSdcard(Context ctx, String src, String dst) {
        Log.e(TAG, "src : " + src);
        Log.e(TAG, "dst : " + dst);

        int BUFFER_SIZE = 1024 * 1024;

        InputStream in;

        // Errors are caught here and shown instead of rethrown, so callers never learn that one
        // file failed.
        try {
            in = ctx.getResources().getAssets().open(src);
            byte[] buffer = new byte[BUFFER_SIZE];
            File dstFile = new File(dst);
            FileOutputStream out = new FileOutputStream(dstFile);

            int len = in.read(buffer);
            while (len > 0) {
                out.write(buffer, 0, len);
                len = in.read(buffer);
            }

            in.close();
            out.close();
            // The message is posted only after the copy completes.
            postMessage("开始释放资源：" + src);
        } catch (Exception e) {
            e.printStackTrace();
            postMessage(e.getMessage());
        }
    }

    public void jump() {
        Intent intent = new Intent(MainActivity.this, Kirikiroid2.class);
        startActivity(intent);
        // finish removes the launcher, so Back from Kirikiroid2 does not return here.
        finish();
    }

    private void postMessage(final String message) {
        // Callable from any thread, because setText always runs on the main thread through
        // mHandler.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                loading.setText(message);
            }
        });
    }
}
