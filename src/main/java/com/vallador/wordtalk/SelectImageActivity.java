/*
 * Lets the user pick a picture for a word from a web image search, crop it and hand the saved file
 * back to the caller. onCreate reads the word, then asks the permissions dispatcher to run
 * startPermission, which sets up the WebView and loads the search. A long press on an image or a
 * tap on an image link goes to loadImage, which decodes data URIs at once or fetches other URLs
 * with OkHttp, and showImage puts the result in the crop pane. Saving goes from saveImage()
 * through the dispatcher to saveImage(Bitmap), which scales, writes a PNG and returns image_link
 * and outImgPath.
 */
package com.vallador.wordtalk;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import butterknife.ButterKnife;
import butterknife.Unbinder;
import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import permissions.dispatcher.PermissionRequest;

/**
 * Image search for a word: the search page is shown in a WebView, a picked image (long press, or a
 * link straight to an image) is downloaded into the crop pane, and the FAB saves the cropped part
 * as NO_MEDIA_PATH/<word>.png.
 */
public class SelectImageActivity extends AppCompatActivity {

    private String TAG = "SelectImageActivity";

    WebView mWebView;
    RelativeLayout mCropPane;
    CropImageView mCropImageView;
    ProgressBar mProgressBar;
    FloatingActionButton mSave;

    /**
     * Held so onDestroy can release the view bindings made in onCreate.
     */
    private Unbinder mUnbinder;
    private String mWord;
    /**
     * Set on every loadImage call, before the load finishes; it is what the caller gets back as
     * image_link.
     */
    private String mImageLink;
    /**
     * True only while a bitmap from showImage is in the crop pane; the back button clears it, so
     * saveImage() then asks for an image again.
     */
    private boolean mHasImage = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(Main2.THEME);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_image);
        mUnbinder = ButterKnife.bind(this);

        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // A missing word becomes "", so the title, the search query and the file name never
        // receive null.
        mWord = getIntent().getStringExtra("com.vallador.wordtalk.KEY_WORD");
        if (mWord == null)
            mWord = "";
        setTitle(mWord);

        // WebView setup and the first search run only through the dispatcher's permission check,
        // so nothing loads until startPermission is called.
        SelectImageActivityPermissionsDispatcher.startPermissionWithCheck(this);
    }

    void startPermission() {
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A link that points straight at an image is taken instead of opened.
                if (isImageUrl(url)) {
                    loadImage(url);
                    return true;
                }
                // Returning false lets the WebView load any non-image URL itself.
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Hides the spinner shown before the first search once any page finishes loading.
                mProgressBar.setVisibility(View.GONE);
            }
        });
        mWebView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The hit test describes what was under the last touch; for these two image types
                // getExtra holds the image's source URL.
                WebView.HitTestResult result = mWebView.getHitTestResult();
                if (result != null && result.getExtra() != null
                        && (result.getType() == WebView.HitTestResult.IMAGE_TYPE
                        || result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE)) {
                    loadImage(result.getExtra());
                    return true;
                }
                // Returning false lets the WebView treat other long presses normally.
                return false;
            }
        });

        // If encoding fails the raw word is used; example: "ice cream" encodes to "ice+cream".
        String q = mWord;
        try {
            q = URLEncoder.encode(mWord, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        mProgressBar.setVisibility(View.VISIBLE);
        mWebView.loadUrl("https://www.google.com/search?tbm=isch&q=" + q);
        Toast.makeText(this, "사용할 이미지를 길게 누르세요.", Toast.LENGTH_SHORT).show();
    }

    private boolean isImageUrl(String url) {
        // The URL is lowercased and its query string dropped before the suffix test; example:
        // "/img/A.JPG?w=200" becomes "/img/a.jpg" and counts as an image.
        String path = url.toLowerCase();
        int q = path.indexOf('?');
        if (q > 0)
            path = path.substring(0, q);
        return path.startsWith("data:image/") || path.endsWith(".jpg") || path.endsWith(".jpeg")
                || path.endsWith(".png") || path.endsWith(".gif") || path.endsWith(".bmp")
                || path.endsWith(".webp");
    }

    private void loadImage(final String url) {
        mImageLink = url;
        // Search thumbnails are often inline data URIs: decoded here without a request.
        if (url.startsWith("data:image/")) {
            // The Base64 payload is everything after the first comma, that is the part following
            // the media type and ";base64" header.
            int comma = url.indexOf(',');
            try {
                byte[] bytes = Base64.decode(url.substring(comma + 1), Base64.DEFAULT);
                // decodeByteArray returns null for bytes it cannot decode, and showImage turns
                // null into the failure toast.
                showImage(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
            } catch (Exception e) {
                e.printStackTrace();
                showImage(null);
            }
            return;
        }

        // The spinner stays up until showImage hides it, on success or failure alike.
        mProgressBar.setVisibility(View.VISIBLE);
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(url).build();
        // enqueue runs the request on OkHttp's own threads; both outcomes funnel through postImage
        // to reach the views.
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                postImage(null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Bitmap bitmap = null;
                // A non-success status leaves the bitmap null, so the user sees the failure toast
                // rather than nothing.
                if (response.isSuccessful()) {
                    byte[] bytes = response.body().bytes();
                    bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                }
                // Closing the response releases its connection once the body bytes have been read.
                response.close();
                postImage(bitmap);
            }
        });
    }

    private void postImage(final Bitmap bitmap) {
        // OkHttp calls back off the main thread; views are touched only on the main looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The download can finish after the user has left; the result is then dropped
                // instead of touching views that may be gone.
                if (isFinishing() || mCropPane == null)
                    return;
                showImage(bitmap);
            }
        });
    }

    private void showImage(Bitmap bitmap) {
        // Hidden first so the spinner also clears when the load failed.
        mProgressBar.setVisibility(View.GONE);
        if (bitmap == null) {
            Toast.makeText(this, "이미지를 가져오지 못했습니다.", Toast.LENGTH_SHORT).show();
            return;
        }
        mCropImageView.setImageBitmap(bitmap);
        // The crop pane and the save button are shown together here and hidden together by
        // onBackPressed.
        mHasImage = true;
        mCropPane.setVisibility(View.VISIBLE);
        mSave.setVisibility(View.VISIBLE);
    }

    void saveImage() {
        // getCroppedImage is asked only while an image is loaded; a null crop also stops here with
        // the toast.
        Bitmap cropped = mHasImage ? mCropImageView.getCroppedImage() : null;
        if (cropped == null) {
            Toast.makeText(this, "이미지를 먼저 선택하세요.", Toast.LENGTH_SHORT).show();
            return;
        }
        // The file is written only after the dispatcher's storage permission check, not directly
        // from here.
        SelectImageActivityPermissionsDispatcher.saveImageWithCheck(this, cropped);
    }

    void saveImage(Bitmap bitmap) {
        // The crop is resized to exactly crop_image_width by crop_image_height, whatever its own
        // aspect ratio.
        int width = getResources().getDimensionPixelSize(R.dimen.crop_image_width);
        int height = getResources().getDimensionPixelSize(R.dimen.crop_image_height);
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);

        // mkdirs creates the folder when it is missing; if it cannot, opening the stream below
        // throws and the failure toast shows.
        new File(Main2.NO_MEDIA_PATH).mkdirs();
        // The file is named after the word, so saving the same word again overwrites it; example:
        // word "apple" gives NO_MEDIA_PATH + "/apple.png".
        String outImgPath = Main2.NO_MEDIA_PATH + "/" + mWord + ".png";
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(outImgPath);
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            scaled.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, "이미지를 저장하지 못했습니다.", Toast.LENGTH_SHORT).show();
            // The finally block still runs after this return, so the stream is closed on failure
            // too.
            return;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        Intent result = new Intent();
        result.putExtra("image_link", mImageLink);
        result.putExtra("outImgPath", outImgPath);
        // RESULT_OK with both extras is set only after a successful write; leaving by back, up or
        // permission denial keeps the default cancelled result.
        setResult(RESULT_OK, result);
        finish();
    }

    void showRationaleForStorage(final PermissionRequest request) {
        // The dialog cannot be dismissed by tapping outside, so the user must pick one button:
        // proceed asks for the permission, cancel takes the denied path.
        new AlertDialog.Builder(this)
                .setMessage("이미지를 저장하려면 저장공간 권한이 필요합니다.")
                .setPositiveButton("허용", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        request.proceed();
                    }
                })
                .setNegativeButton("거부", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        request.cancel();
                    }
                })
                .setCancelable(false)
                .show();
    }

    void showDeniedForStorage() {
        // A denial finishes the whole screen, discarding the current crop.
        Toast.makeText(this, "저장공간 권한이 없어 이미지를 저장할 수 없습니다.", Toast.LENGTH_SHORT).show();
        finish();
    }

    void showNeverAskForStorage() {
        // Shown long because the permission can now only be granted from the system settings.
        Toast.makeText(this, "설정에서 저장공간 권한을 허용해 주세요.", Toast.LENGTH_LONG).show();
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the grant results so the dispatcher can call the matching save, denied or
        // never-ask method.
        SelectImageActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @Override
    public void onBackPressed() {
        // Back first closes the crop pane, then goes back in the search page, then leaves.
        if (mCropPane.getVisibility() == View.VISIBLE) {
            mCropPane.setVisibility(View.GONE);
            mSave.setVisibility(View.GONE);
            // Clearing the flag means the hidden crop can no longer be saved until another image
            // is loaded.
            mHasImage = false;
            return;
        }
        if (mWebView.canGoBack()) {
            mWebView.goBack();
            return;
        }
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Releases the view bindings; postImage's checks cover downloads that complete after this
        // point.
        if (mUnbinder != null)
            mUnbinder.unbind();
        super.onDestroy();
    }
}
