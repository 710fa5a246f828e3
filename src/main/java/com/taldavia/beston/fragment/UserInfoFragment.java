/*
 * Shows the signed-in user's nickname and avatar, and lets the user replace the avatar by taking
 * or picking a photo. A tap on the profile row opens a chooser dialog. The camera path checks
 * camera and then write-storage permission before launching capture; the gallery path checks
 * read-storage permission before launching the picker. Each successful capture or pick comes back
 * through onActivityResult, passes through the system crop activity, and the cropped image is
 * uploaded as a multipart form. The imageUri field carries the image location between these
 * asynchronous steps, and a successful upload stores the returned user and redraws the avatar.
 */
package com.taldavia.beston.fragment;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.taldavia.beston.R;
import com.taldavia.beston.model.JsonObjectResponse;
import com.taldavia.beston.model.User;
import com.taldavia.beston.service.APIService;
import com.taldavia.beston.service.RestClient;
import com.taldavia.beston.util.AppController;
import com.taldavia.beston.util.FileUtils;
import com.taldavia.beston.util.FontManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URISyntaxException;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UserInfoFragment extends Fragment {

    /**
     * Activity-result codes. They share numeric values with the permission codes below without
     * clashing, because permission results arrive in onRequestPermissionsResult and activity
     * results arrive in onActivityResult.
     */
    private static final int TAKE_PHOTO_REQUEST = 0;
    private static final int PICK_PHOTO_REQUEST = 1;
    private static final int CROP_PHOTO_REQUEST = 2;
    private static final int CAMERA_PERMISSIONS_REQUEST = 0;
    private static final int READ_PERMISSIONS_REQUEST = 1;
    private static final int WRITE_PERMISSIONS_REQUEST = 2;

    private Context context;
    private FragmentManager fm;
    private Dialog progressDialog;
    /**
     * Location of the image being worked on: first the media store row the camera writes to, or
     * the picked image, then the crop output. It is set to null when a crop on Android 6 or later
     * returns no bitmap.
     */
    private Uri imageUri;
    private ImageView profileImg;
    private APIService apiService;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        // Used by changeNickname to push the nickname screen into the activity's container.
        fm = getActivity().getSupportFragmentManager();
        apiService = RestClient.get();

        // Built once and reused for every upload. It is not cancellable, so it stays up until an
        // upload callback dismisses it.
        progressDialog = new Dialog(context, R.style.LoadingDialog);
        progressDialog.setCancelable(false);
        progressDialog.setContentView(R.layout.progress_dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_user_info, container, false);

        // Mark certain views as icon containers
        Typeface imFont = FontManager.getTypeface(context, "fonts/icomoon.ttf");
        FontManager.markAsIconContainer(v.findViewById(R.id.back_btn), imFont);
        FontManager.markAsIconContainer(v.findViewById(R.id.profile_go), imFont);
        FontManager.markAsIconContainer(v.findViewById(R.id.nickname_go), imFont);

        // Attach a click to the profile row
        LinearLayout profile = (LinearLayout) v.findViewById(R.id.profile);
        profile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeProfile();
            }
        });

        LinearLayout nickname = (LinearLayout) v.findViewById(R.id.nickname);
        nickname.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeNickname();
            }
        });

        profileImg = (ImageView) v.findViewById(R.id.profile_img);
        TextView nicknameText = (TextView) v.findViewById(R.id.nickname_text);

        // Reads the cached user held by AppController; sendImage replaces it after a successful
        // upload.
        User user = AppController.getInstance().getCurrentUser();
        nicknameText.setText(user.getFullname());
        String url = user.getAvatar_url();
        // An avatar URL equal to the server's placeholder path means the user has no avatar, so
        // the image view is hidden instead of loading the placeholder.
        if (!TextUtils.equals(url, "/avatars/normal/missing.png")) {
            Glide.with(context)
                    .load(url)
                    .into(profileImg);
        } else {
            profileImg.setVisibility(View.GONE);
        }

        return v;
    }

    private void changeNickname() {
        // Replaces the activity's container content with the nickname screen and keeps this screen
        // on the back stack, so Back returns here. The four animations are, in order, enter, exit,
        // pop-enter and pop-exit.
        NicknameFragment nicknameFragment = new NicknameFragment();
        FragmentTransaction transaction = fm.beginTransaction();
        // Animate in/out
        transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_left, R.anim.slide_in_right, R.anim.slide_out_right);

        // Replace whatever is in the fragment container view with this fragment
        // and add it to the back stack
        transaction.replace(R.id.fragment_container, nicknameFragment);
        transaction.addToBackStack("NicknameFragment");

        // Commit the transaction
        transaction.commit();
    }

    private void changeProfile() {
        // Each choice dismisses the dialog before starting its permission chain, so the dialog
        // does not stay over the camera or gallery.
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.photo_chooser);

        TextView takePhotoBtn = (TextView) dialog.findViewById(R.id.take_photo_btn);
        takePhotoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                checkCameraPermission();
            }
        });

        TextView pickPhotoBtn = (TextView) dialog.findViewById(R.id.pick_photo_btn);
        pickPhotoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                checkReadPermission();
            }
        });

        TextView cancelBtn = (TextView) dialog.findViewById(R.id.cancel_btn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void checkCameraPermission() {
        // When camera access is missing, the request goes to the system and the chain resumes in
        // onRequestPermissionsResult. Otherwise it goes straight to the write check, so capture
        // needs both permissions.
        int cameraPermissionCheck = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA);
        if (cameraPermissionCheck != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSIONS_REQUEST);
        } else {
            checkWritePermission();
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void checkReadPermission() {
        int readPermissionCheck = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);
        if (readPermissionCheck != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, READ_PERMISSIONS_REQUEST);
        } else {
            pickPhoto();
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void checkWritePermission() {
        // Last link of the camera chain; takePhoto runs only once write access is granted.
        int writePermissionCheck = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (writePermissionCheck != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_PERMISSIONS_REQUEST);
        } else {
            takePhoto();
        }
    }

    private void takePhoto() {
        // Inserts an empty image row in the shared media store and keeps its Uri. The camera app
        // writes the full-size photo there, so onActivityResult finds it through imageUri without
        // any returned data.
        imageUri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());

        Intent takePhoto = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        takePhoto.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        // Launches only when some app can handle image capture; otherwise the tap has no visible
        // effect.
        if (takePhoto.resolveActivity(context.getPackageManager()) != null) {
            startActivityForResult(takePhoto, TAKE_PHOTO_REQUEST);
        }
    }

    private void pickPhoto() {
        // Asks for one image from the shared media store; the chosen item's content Uri comes back
        // as the result data.
        Intent pickPhoto = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(pickPhoto, PICK_PHOTO_REQUEST);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Each case resumes the chain that asked for the permission. An empty grant array, as when
        // the request is interrupted, does nothing. If the permission is denied and the system no
        // longer offers a rationale, which usually follows a "don't ask again" choice, a dialog is
        // shown; otherwise only a short toast appears.
        switch (requestCode) {
            case CAMERA_PERMISSIONS_REQUEST: {
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        checkWritePermission();
                    } else if (!shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                        AppController.getInstance().showMessage(context, "无法开启相机，需要开放相机权限", false, null, null);
                    } else {
                        Toast.makeText(context, "未开启相机权限", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            }
            case READ_PERMISSIONS_REQUEST: {
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        pickPhoto();
                    } else if (!shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        AppController.getInstance().showMessage(context, "无法开启相册，需要开放相册权限", false, null, null);
                    } else {
                        Toast.makeText(context, "未开启相册权限", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            }
            case WRITE_PERMISSIONS_REQUEST: {
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        takePhoto();
                    } else if (!shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        // A write denial reuses the same wording as a read denial.
                        AppController.getInstance().showMessage(context, "无法开启相册，需要开放相册权限", false, null, null);
                    } else {
                        Toast.makeText(context, "未开启相册权限", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        // Cancelled results are ignored, so imageUri keeps its previous value.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == PICK_PHOTO_REQUEST) {
                // If FileUtils can resolve the picker's content Uri to a path, it is replaced with
                // a file Uri. Otherwise the content Uri itself goes on to the crop.
                imageUri = imageReturnedIntent.getData();
                String path = null;
                try {
                    path = FileUtils.getPath(context, imageUri);
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
                if (path != null) {
                    File file = new File(path);
                    imageUri = Uri.fromFile(file);
                }
            }

            // Capture and pick results both fall through to the else branch and go on to the crop;
            // only the crop result leads to an upload.
            if (requestCode == CROP_PHOTO_REQUEST) {
                // From Android 6 the crop hands the cropped image back in the result.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Before Android 6 the cropper wrote back over imageUri, so that value is
                    // uploaded as is. From Android 6 on, the bitmap in the "data" extra is saved
                    // to a file and imageUri points there, or becomes null when no bitmap came
                    // back.
                    Bitmap cropped = imageReturnedIntent == null ? null : (Bitmap) imageReturnedIntent.getParcelableExtra("data");
                    imageUri = cropped == null ? null : writeToTempImageAndGetPathUri(cropped);
                }
                if (imageUri != null) {
                    try {
                        sendImage(imageUri);
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                        Toast.makeText(context, "加载图片失败", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(context, "加载图片失败", Toast.LENGTH_SHORT).show();
                }
            } else {
                // For a capture, imageUri already holds the media store row set in takePhoto.
                cropImage();
            }
        }
    }

    private Uri writeToTempImageAndGetPathUri(Bitmap inImage) {
        // Uses the same file name in the external storage root every time, so each crop overwrites
        // the previous one.
        File file = new File(Environment.getExternalStorageDirectory(), "temp.jpg");
        Uri uri = null;
        try {
            FileOutputStream os = new FileOutputStream(file);
            // JPEG at quality 100, matching the image/jpeg type declared in sendImage. The bitmap
            // is recycled right after compressing, so the caller must not use it again. An
            // IOException yields a null Uri and the failure toast.
            inImage.compress(Bitmap.CompressFormat.JPEG, 100, os);
            inImage.recycle();
            os.close();
            uri = Uri.fromFile(file);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return uri;
    }

    private void sendImage(Uri uri) throws URISyntaxException {
        // The upload needs a filesystem path. A Uri that FileUtils cannot map gives null, and only
        // the failure toast is shown; no request is sent.
        String path = FileUtils.getPath(context, uri);
        if (path != null) {
            progressDialog.show();
            // Create a file of the given path
            File file = new File(path);
            RequestBody requestBody = RequestBody.create(MediaType.parse("image/jpeg"), file);
            // The server receives the image in the form field "avatar" under the file's own name.
            MultipartBody.Part body = MultipartBody.Part.createFormData("avatar", file.getName(), requestBody);
            apiService.updateAvatar(body).enqueue(new Callback<JsonObjectResponse>() {
                @Override
                public void onResponse(Call<JsonObjectResponse> call, Response<JsonObjectResponse> response) {
                    // noFailure deals with error responses itself; only a success goes on to the
                    // user update.
                    if (AppController.getInstance().noFailure(context, response)) {
                        // Check if the user is valid
                        User user = response.body().user;
                        if (user != null) {
                            AppController.getInstance().setUser(user);
                            Toast.makeText(context, "上传头像成功", Toast.LENGTH_SHORT).show();

                            String url = user.getAvatar_url();
                            if (!TextUtils.equals(url, "/avatars/normal/missing.png")) {
                                profileImg.setVisibility(View.VISIBLE);
                                // Glide refuses a load for a screen that was left meanwhile.
                                if (getActivity() != null) {
                                    Glide.with(context)
                                            .load(url)
                                            .into(profileImg);
                                }
                            } else {
                                profileImg.setVisibility(View.GONE);
                            }
                        }
                    }
                    // Dismissed after every response, success or not, so the screen is never left
                    // locked.
                    progressDialog.dismiss();
                }

                @Override
                public void onFailure(Call<JsonObjectResponse> call, Throwable t) {
                    progressDialog.dismiss();
                    Toast.makeText(context, "请检查网络连接", Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            Toast.makeText(context, "加载图片失败", Toast.LENGTH_SHORT).show();
        }
    }

    private void cropImage() {
        Intent intent = new Intent("com.android.camera.action.CROP");
        // Asks for a square crop with a 1:1 aspect ratio. Before Android 6 the cropper is told to
        // write its output over imageUri; from Android 6 on it is asked to return the bitmap in
        // the result, which onActivityResult then saves.
        intent.setDataAndType(imageUri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        } else {
            intent.putExtra("return-data", true);
        }
        // If no app handles the crop action, nothing is launched and the image is not uploaded.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            startActivityForResult(intent, CROP_PHOTO_REQUEST);
        }
    }
}
