/*
 * Lets the user pick an image from the gallery or the camera through a dialog shown at creation.
 * It then passes the image to the CropImage cropper with guidelines on. On a successful crop it
 * returns the cropped image's uri as result data with RESULT_OK. The camera path first checks the
 * camera permission on API 23 and above, either requesting it or showing a snackbar whose action
 * opens the app's settings. The imageUri field is shared across these steps: it is set to a cache
 * file before capture, saved across recreation, and used when the camera returns no uri.
 * Cancelling the dialog or any later step just finishes the activity.
 */
package com.synera.imagepickercropper;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.google.android.material.snackbar.Snackbar;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.yalantis.ucrop.UCrop;

import java.io.File;

public class PickActivity extends AppCompatActivity {

    /**
     * The current source image: the camera's output file before capture, or the uri a picker or
     * the camera returned.
     */
    private Uri imageUri;
    private View mView;
    /**
     * Request codes that route callbacks in onActivityResult and onRequestPermissionsResult.
     */
    private final int SELECT_PHOTO = 11001;
    private final int SELECT_CAMERA = 11002;
    private final int SELECT_CROP = 11003;
    private final int PERMISION_REQUEST = 11004;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restoring this lets a camera result that arrives after the activity was recreated still
        // find its output file.
        if (savedInstanceState != null) imageUri = savedInstanceState.getParcelable("imageUri");
        setContentView(R.layout.activity_pick);
        // Anchor view for the permission snackbars.
        mView = findViewById(R.id.main);
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setTitle(R.string.picker_select_photo);
        // The gallery button starts ACTION_PICK limited to images, and its result comes back under
        // SELECT_PHOTO.
        builder.setPositiveButton(R.string.picker_gallery, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("image/*");
                startActivityForResult(intent, SELECT_PHOTO);
                dialogInterface.dismiss();
            }
        });
        // Back or an outside touch cancels the dialog and ends the activity without an image.
        // Button clicks dismiss the dialog rather than cancel it, so they don't reach this
        // listener.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                finish();
            }
        });
        builder.setNegativeButton(R.string.picker_camera, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Runtime permissions start at API 23. Below that, the install-time grant is
                // enough and the camera opens directly.
                if(android.os.Build.VERSION.SDK_INT>=23)
                    checkPermission();
                else
                    startCamera();
                dialogInterface.dismiss();
            }
        });
        builder.show();
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The camera may outlive this activity, and its result falls back to this uri
        outState.putParcelable("imageUri", imageUri);
    }

    @TargetApi(23)
    private void checkPermission() {
        // There are three outcomes: granted opens the camera; rationale needed shows the settings
        // snackbar; otherwise the system request is made and answered in
        // onRequestPermissionsResult.
        int hasCallPermission = checkSelfPermission(Manifest.permission.CAMERA);
        if (hasCallPermission == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        }else {
            if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                createAlertPermission(mView, "Please allow camera permission", this);
            } else {
                requestPermissions(new String[] {Manifest.permission.CAMERA},PERMISION_REQUEST);
            }
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PERMISION_REQUEST: {
                // An empty grantResults, as when the request is interrupted, is treated like a
                // denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startCamera();
                } else {
                    createAlertPermission(mView, "Please allow camera permission", this);
                }
            }
            break;
            default:
                break;
        }
    }
    public void startCamera()
    {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The output uri is kept in the field because the camera writes to it and may return no
        // data intent at all.
        imageUri = getFileUri();
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        startActivityForResult(intent, SELECT_CAMERA);
    }
    private Uri getFileUri(){
        String filePath  = getTemporaryImagePath();
        Uri photoURI;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            photoURI  = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider",
                    new File(filePath));
        } else {
            photoURI = Uri.fromFile(new File(filePath));
        }
        return photoURI;
    }

    public static void createAlertPermission(View v , String msg , final Context context)
    {
        // A long snackbar whose SETTING action calls toPermission.
        Snackbar.make(v, msg, Snackbar.LENGTH_LONG).setAction("SETTING", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toPermission(context);
            }
        }).show();
    }
    public String getTemporaryImagePath() {
        // The file name is the current time in milliseconds plus ".jpg", placed in the external
        // cache directory. Two calls within the same millisecond give the same path.
        String name = String.valueOf(System.currentTimeMillis()) +".jpg";
        return new File(getExternalCacheDir(), name).getAbsolutePath();
    }
    public static void toPermission(Context context)
    {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // A package: uri with this app's package name opens its application details screen.
        intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        context.startActivity(intent);
    }

    private void setCropImage(Uri uri)
    {
        // The cropped result comes back in onActivityResult under
        // CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE.
        CropImage.activity(uri)
                .setGuidelines(CropImageView.Guidelines.ON)
                .start(this);
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        // Logs the request code and result code of every callback, separated by semicolons.
        Log.d("result" , requestCode +";" +resultCode +";");
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        CropImage.ActivityResult result;
        switch (requestCode) {
            case SELECT_PHOTO:
                if (resultCode == RESULT_OK) {
                    // A successful gallery pick carries the chosen image's uri as the intent data.
                    imageUri = imageReturnedIntent.getData();
                    setCropImage(imageUri);
                } else {
                    finish();
                }
                break;
            case SELECT_CAMERA:
                if (resultCode == Activity.RESULT_OK) {
                    // Prefer the camera's returned uri, otherwise the file passed as output
                    Uri selectedImage = null;
                    if (imageReturnedIntent != null)
                        selectedImage = imageReturnedIntent.getData();
                    if (selectedImage != null) {
                        imageUri = selectedImage;
                    }
                    setCropImage(imageUri);
                } else {
                    finish();
                }
                break;
            case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE:
                // The crop result is read from the intent before resultCode is checked, and its
                // getUri gives the cropped image.
                result = CropImage.getActivityResult(imageReturnedIntent);
                if (resultCode == RESULT_OK) {
                    Uri resultUri = result.getUri();
                    // handle success
                    Intent intent = new Intent();
                    intent.setData(resultUri);
                    setResult(RESULT_OK, intent);
                    finish();
                } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                    finish();
                } else {
                    finish();
                }
                break;
            case UCrop.REQUEST_CROP:
                // Use crop image
                final Uri resultUri = UCrop.getOutput(imageReturnedIntent);
                Intent intent = new Intent();
                intent.setData(resultUri);
                setResult(RESULT_OK, intent);
                finish();
                break;
        }
    }
}
