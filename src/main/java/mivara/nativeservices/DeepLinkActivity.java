/*
 * Extends the Unity player activity with native services that Unity scripts call by method name.
 * Each service answers through UnityPlayer.UnitySendMessage to a game object and method that the
 * caller names. Deep-link URLs from the launch intent and from later VIEW intents go to one fixed
 * handler object. Permission prompts, gallery picks and camera captures work in two steps: the
 * request method stores the reply target, and for images the output path, in instance fields; a
 * system callback or a background AsyncTask then reads those fields to reply, so only one such
 * request should be pending at a time. Saving to the gallery, sharing, MP4 encoding and a
 * connectivity ping complete the set.
 */
package mivara.nativeservices;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

public class DeepLinkActivity extends UnityPlayerActivity {
    /**
     * Together with gameObject, this names the Unity object and method that receive every
     * deep-link URL string.
     */
    protected static final String deeplinkMethod = "OnDeepLinkURLOpened";
    protected static final String gameObject = "MivaraDeeplinkHandler";

    /**
     * Request codes let onRequestPermissionsResult tell which prompt is answering; every storage
     * request uses 1001, whichever subset of permissions was asked for.
     */
    private static final int REQUEST_WRITESTORAGE_CODE = 1001;
    private static final int REQUEST_CAMERA_CODE = 1002;

    /** 拉取并处理打开App的deep link */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // handle the first-in Intent.
        Intent intent = getIntent();
        // Handles a link that started the activity; links that arrive while it is already running
        // come through onNewIntent instead.
        handleDeepLink(intent);
    }

    /** 每次通过deepLink打开App时，执行handleDeepLink方法 */
	@Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // handle the subsequent times in Intent.
        handleDeepLink(intent);
    }

    /** 处理deepLink */
    protected void handleDeepLink(Intent intent) {
        // Only VIEW intents carry a link; a normal launcher start uses ACTION_MAIN and is ignored
        // here.
        if(!Intent.ACTION_VIEW.equals(intent.getAction())) {
            // not a deep link.
            return;
        }

        // receive the URL string passed.
        String uri = intent.getDataString();
        // A VIEW intent without data gives null, and in that case nothing is sent to Unity.
        if(uri == null) {
            return;
        }

        // obtain the gameObject and invoke passed deeplinkMethod to handle the received URL string.
        UnityPlayer.UnitySendMessage(gameObject, deeplinkMethod, uri);
    }

    /** 请求对外部存储的读写权限，Android 6.0+申请,其他版本不需申请 */
    public void requestExternalStoragePermission(String unityObject, String unityMethod) {
        // Before Android 6.0 the else branch replies at once with an empty string rather than
        // PERMISSION_GRANTED, so the Unity handler must treat both as granted. On 6.0 and later,
        // if both permissions are already granted, nothing is requested and no reply is sent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int readPermission = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
            int writePermission = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if(readPermission != PackageManager.PERMISSION_GRANTED || writePermission != PackageManager.PERMISSION_GRANTED) {
                //缓存返回事件对应的gameobject和methodName
                this.cacheObject = unityObject;
                this.cacheMethod = unityMethod;

                //如果没有授权 向用户申请授权
                if(readPermission == PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[] { 
                        Manifest.permission.WRITE_EXTERNAL_STORAGE, 
                    }, REQUEST_WRITESTORAGE_CODE);
                } else if(writePermission == PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[] { 
                        Manifest.permission.READ_EXTERNAL_STORAGE, 
                    }, REQUEST_WRITESTORAGE_CODE);
                } else {
                    requestPermissions(new String[] { 
                        Manifest.permission.READ_EXTERNAL_STORAGE, 
                        Manifest.permission.WRITE_EXTERNAL_STORAGE, 
                    }, REQUEST_WRITESTORAGE_CODE);
                }
            }
        } else {
            // permission is granted at install time before Android 6.0.
            UnityPlayer.UnitySendMessage(unityObject, unityMethod, "");
        }
    }

	/** 请求摄像机权限，Android 6.0+申请,其他版本不需申请 */
	public void requestCameraPermission(String unityObject, String unityMethod) {
        // The camera is requested without a prior check, so Unity always gets a reply; if the
        // permission is already granted, the system reports GRANTED without showing a dialog.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			//缓存返回事件对应的gameobject和methodName
            this.cacheObject = unityObject;
            this.cacheMethod = unityMethod;

            //直接向用户申请授权
            requestPermissions(new String[] { 
                Manifest.permission.CAMERA, 
            }, REQUEST_CAMERA_CODE);
        } else {
            // permission is granted at install time before Android 6.0.
            UnityPlayer.UnitySendMessage(unityObject, unityMethod, "");
        }
    }

    /**
     * Returns 0 only when both read and write storage are granted, or on versions below Android
     * 6.0, and returns -1 otherwise.
     */
    public int checkWriteStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int writePermission = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int readPermission = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
            if(writePermission != PackageManager.PERMISSION_GRANTED || readPermission != PackageManager.PERMISSION_GRANTED){
                return -1;
            }
            else {
                return 0;
            }
        } else {
            // permission is granted at install time before Android 6.0.
            return 0;
        }
    }

	/**
	 * Uses the same convention for the camera: 0 when granted or below Android 6.0, -1 otherwise.
	 */
	public int checkCameraPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int cameraPermission = checkSelfPermission(Manifest.permission.CAMERA);
            if(cameraPermission != PackageManager.PERMISSION_GRANTED){
                return -1;
            }
            else {
                return 0;
            }
        } else {
            // permission is granted at install time before Android 6.0.
            return 0;
        }
    }

    /**
     * 将图片保存到Picture目录
     * 
     * @param unityObject	unity回调的gameObject
     * @param unityMethod	unity回调的methodName
     * @param directoryName	保存到Picture下的二级目录
     * @param filePath		图片内容所在的文件路径
     */
    public void saveImageToGallery(String unityObject, String unityMethod, String directoryName, String filePath) {
        // Every outcome replies to the given Unity target: an empty string on success, otherwise
        // an error text.
        try {
            //Picture root directory
            File picturesDirectory = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
            // directoryName is a subfolder of the shared Pictures directory; mkdirs also creates
            // any missing parents and fails if a plain file already has that name.
            File imageDirectory = new File(picturesDirectory, directoryName);
            if(!imageDirectory.exists()) {
                boolean created = imageDirectory.mkdirs();
                if(!created) {
                    //there is a file with the same name or some unknown error happened.
                    UnityPlayer.UnitySendMessage(unityObject, unityMethod, "CREATE DIRECTORY ERROR: " + directoryName);
                    return;
                }
            }
            
            // 将图片内容写入新文件
            byte[] content = Util.readFileContent(filePath);
            // A random UUID name means repeated saves never overwrite each other; the bytes are
            // copied unchanged, so the .png name assumes the source already holds PNG data.
            String randomFileName = UUID.randomUUID().toString() + ".png";
            File imageFile = new File(imageDirectory, randomFileName);
            Util.writeFile(imageFile, content);

            // 通知Gallery刷新照片
            galleryAddPic(imageFile);

            // succeed.
            UnityPlayer.UnitySendMessage(unityObject, unityMethod, "");
        } catch(Exception exception) {
            // The exception message is the only failure detail Unity receives.
            UnityPlayer.UnitySendMessage(unityObject, unityMethod, exception.getMessage());
        }
    }

    /**
     * 打开分享选择面板，仅仅支持分享图片
     * @param title 分享面板的标题
     * @param text 分享的文字
     * @param imagePath 分享的图片路径
     */
    public void shareImage(String title, String text, String imagePath) {
        try {
            // imagePath is relative to the app's private files directory; FileProvider turns it
            // into a content URI under an authority equal to the package name, so the manifest's
            // provider and its paths must cover that location.
            File imageFile = new File(getFilesDir(), imagePath);
            Uri contentUri = FileProvider.getUriForFile(this, getPackageName(), imageFile);
            Intent eventIntent = new Intent();
            eventIntent.setAction(Intent.ACTION_SEND);
            eventIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
            eventIntent.putExtra(Intent.EXTRA_TEXT, text);
            eventIntent.setType("image/png");
            // The three-argument createChooser takes an IntentSender that the system fires after
            // the user picks a share target.
            startActivity(Intent.createChooser(eventIntent, title, Util.shareCallback(this)));
        } catch(Exception exception) {
            // Failures only show a toast; nothing is sent back to Unity.
            Toast.makeText(this, exception.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /** 从相册选择图片用于扫描二维码，并以PNG保存到textFile */
    public void readQRCodeFromFile(String unityObject, String unityMethod, String textFile) {
        // Caches the reply target and output path for DecodeImageUriTask, which starts from
        // onActivityResult once the picker returns.
        this.cacheObject = unityObject;
        this.cacheMethod = unityMethod;
        this.cacheFilePath = textFile;

        pickGalleryImageForScanQR();
    }

    /** 用摄像头拍照用于扫描二维码，并以PNG保存到textFile */
    public void readQRCodeFromCamera(String unityObject, String unityMethod, String textFile) {
        this.cacheObject = unityObject;
        this.cacheMethod = unityMethod;
        this.cacheFilePath = textFile;

        // resolveActivity returns null when no camera app can handle the capture intent, and Unity
        // then gets an empty reply.
        Intent takeImageExtraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if(takeImageExtraIntent.resolveActivity(getPackageManager()) != null) {
            File image = null;
            try {
                image = createImageFile();
			} catch (IOException exception) {
                Toast.makeText(this, exception.getMessage(), Toast.LENGTH_LONG).show();

                //error message.
				UnityPlayer.UnitySendMessage(this.cacheObject, this.cacheMethod, "");
                return;
			}

            if (image != null) {
                // The camera app writes the full photo to this file through the FileProvider, as
                // a file URI may not leave the app. createImageFile already stored its path in
                // currentPhotoPath for SaveBitmapTask.
                takeImageExtraIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, getPackageName(), image));
                startActivityForResult(takeImageExtraIntent, REQUEST_IMAGE_CAPTURE_QR_CODE);
            } else {
                Toast.makeText(this, "CREATE PHOTO FILE NULL", Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, "RESOLVE MEDIA FAILED!!!", Toast.LENGTH_LONG).show();

            //error message.
            UnityPlayer.UnitySendMessage(this.cacheObject, this.cacheMethod, "");
        }
    }

    /**
     * Reads the first block of the page on the pool executor as a connectivity check; results are
     * only shown as toasts and are never sent to Unity.
     */
    public void pingGoogle() {
        new PingGoogleTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "https://www.google.com/");
    }

    /** callback for requestExternalStoragePermission/requestCameraPermission. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Empty arrays mean Android cancelled the request, so nothing was granted.
        boolean success = grantResults.length > 0;
        // Any single denial clears success, so grantResults of [GRANTED, DENIED] for read and
        // write reports PERMISSION_DENIED. Replies go to the target cached by the request method.
        if(requestCode == REQUEST_WRITESTORAGE_CODE) {
            for(int permissionGrantResult : grantResults) {
                if(permissionGrantResult != PackageManager.PERMISSION_GRANTED) {
                    success = false;
                    break;
                }
            }

            if(success == true) {
                UnityPlayer.UnitySendMessage(cacheObject, cacheMethod, "PERMISSION_GRANTED");
            } else {
                UnityPlayer.UnitySendMessage(cacheObject, cacheMethod, "PERMISSION_DENIED");
            }
        } else if(requestCode == REQUEST_CAMERA_CODE) {
            // The camera result uses the same rule: every entry must be granted.
            for(int permissionGrantResult : grantResults) {
                if(permissionGrantResult != PackageManager.PERMISSION_GRANTED) {
                    success = false;
                    break;
                }
            }

            if(success == true) {
                UnityPlayer.UnitySendMessage(cacheObject, cacheMethod, "PERMISSION_GRANTED");
            } else {
                UnityPlayer.UnitySendMessage(cacheObject, cacheMethod, "PERMISSION_DENIED");
            }
        }
        
        // Request codes other than the two permission codes skip both branches and only reach
        // super.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // If the picker is cancelled or returns no data, no task starts and Unity gets no reply
        // for that request.
        if(requestCode == REQUEST_PICK_IMAGE_QR_CODE && resultCode == Activity.RESULT_OK) {
            if(resultData != null) {
                Uri imageUri = resultData.getData();
                new DecodeImageUriTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imageUri);
            }
		} else if(REQUEST_IMAGE_CAPTURE_QR_CODE == requestCode) {
            // currentPhotoPath was set by createImageFile before the camera started, and the
            // camera has written the photo there by the time RESULT_OK arrives.
            if(resultCode == Activity.RESULT_OK) {
                //convert the captured photo into the target file.
				new SaveBitmapTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currentPhotoPath);
            } else {
                Toast.makeText(this, "START ACTIVITY FAILED!!!", Toast.LENGTH_LONG).show();
            }
        }

        super.onActivityResult(requestCode, resultCode, resultData);
    }

    /**
     * Reply target and output path shared between each request method and its later callback or
     * task; a new request overwrites them, so a reply always goes to the most recent caller.
     */
    private String cacheObject = null;
	private String cacheMethod = null;
	private String cacheFilePath = null;
    /**
     * Request codes for onActivityResult: gallery pick and camera capture.
     */
    private static final int REQUEST_PICK_IMAGE_QR_CODE = 1334;
	private static final int REQUEST_IMAGE_CAPTURE_QR_CODE = 1335;
	/**
	 * Absolute path of the latest camera temp file, written by createImageFile and read when the
	 * capture returns.
	 */
	private String currentPhotoPath;

    /**
     * Broadcasts a media-scan request for the file so that gallery apps index it; this overload
     * takes a path string.
     */
    private void galleryAddPic(String imagePath) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(imagePath);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        this.sendBroadcast(mediaScanIntent);
    }

    /**
     * Sends the same scan request built directly from a File, as saveImageToGallery uses.
     */
    private void galleryAddPic(File imageFile) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(imageFile);
        mediaScanIntent.setData(contentUri);
        this.sendBroadcast(mediaScanIntent);
    }

    void pickGalleryImageForScanQR() {
        // EXTRA_INITIAL_URI only suggests where the document picker opens; the user can still
        // browse elsewhere.
        File pictureFolder = Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_PICTURES);
        Uri pictureRootUri = Uri.fromFile(pictureFolder);

        Intent pickImageIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        // CATEGORY_OPENABLE limits results to documents that can be opened as streams, which
        // DecodeImageUriTask needs.
        pickImageIntent.addCategory(Intent.CATEGORY_OPENABLE);
		pickImageIntent.setType("image/*");
		pickImageIntent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, pictureRootUri);

        startActivityForResult(pickImageIntent, REQUEST_PICK_IMAGE_QR_CODE);
    }



    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
		File storageDir = Environment.getExternalStoragePublicDirectory(
			Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
            imageFileName,  /* prefix */
            ".jpg",         /* suffix */
            storageDir      /* directory */
        );

        // Remember the path for the capture result
        currentPhotoPath = image.getAbsolutePath();
        return image;
    }



	/**
	 * Static so Unity can call it on the class. The file at imageListPath is read as UTF-8
	 * text holding comma-separated frame names.
	 */
	public static void recordMp4(String unityCallingObject, 
		String unityMethodName, String outputVideoPath, String imageListPath) {
		try {
			// The file is read as UTF-8 text of frame names. For example, "a.png,b.png" gives two
			// names and is accepted, while "a.png" or "a.png," gives one element, because split
			// drops trailing empty strings, and is rejected.
			byte[] imageNameListContent = Util.readFileContent(imageListPath);
			String imageNameList = new String(imageNameListContent, "utf-8");
			String[] imageNameArray = imageNameList.split(",");

			if(imageNameArray.length <= 1){
				// do not generate video for invalid frames.
				UnityPlayer.UnitySendMessage(unityCallingObject, unityMethodName, "INVALID IMAGE FRAMES");
				return;
			}

			((DeepLinkActivity) UnityPlayer.currentActivity).asyncRecordMp4(unityCallingObject, 
				unityMethodName, outputVideoPath, imageNameArray);
		} catch (Exception exception) {
			// Errors from reading the list, decoding UTF-8 or casting UnityPlayer.currentActivity
			// to DeepLinkActivity end up here and are sent to Unity as text.
			UnityPlayer.UnitySendMessage(unityCallingObject, unityMethodName, exception.getMessage());
		}
	}

	void asyncRecordMp4(String unityCallingObject, 
		String unityMethodName, String outputVideoPath, String[] imageNameArray) {
		// Copies the frames into a list for the loader, which turns them back into an array in
		// doInBackground.
		List<String> imageFrames = new LinkedList<>();
		for(int i = 0; i < imageNameArray.length; i++) {
			imageFrames.add(imageNameArray[i]);
		}

		// Every field must be set before executeOnExecutor, because doInBackground reads them on a
		// pool thread; the thread pool lets encoding run alongside other tasks.
		EncodeMp4Loader encodeMp4Loader = new EncodeMp4Loader();
        encodeMp4Loader.unityObject  = unityCallingObject;
        encodeMp4Loader.unityMethod = unityMethodName;
        encodeMp4Loader.mp4File = outputVideoPath;
		encodeMp4Loader.imageFrames = imageFrames;
		encodeMp4Loader.delegate = delegate;
        encodeMp4Loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Runs on the UI thread from EncodeMp4Loader.onPostExecute. A null or empty error becomes "0",
	 * so Unity reads "0" as success and any other text as the error.
	 */
	EncodeMp4LoaderDelegate delegate = new EncodeMp4LoaderDelegate() {
		@Override
		public void onEncodeCompleted(String unityCallingObject,  String unityMethodName, String errorMsg) {
			if(errorMsg == null || errorMsg.length() == 0) {
				UnityPlayer.UnitySendMessage(unityCallingObject, 
					unityMethodName, "0");
			} else {
				UnityPlayer.UnitySendMessage(unityCallingObject, 
					unityMethodName, errorMsg);
			}
		}
	};

    /**
     * An inner class, so it can read the activity's cached reply target and output path.
     */
    class SaveBitmapTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... args) {
            try {
                // args[0] is currentPhotoPath, and the whole photo is decoded into memory; a
                // failed decode leaves bitmap null, and the resulting exception is caught below.
                File imageFile = new File(args[0]);
                Uri photoUri = Uri.fromFile(imageFile);
                ParcelFileDescriptor parcelFileDescriptor =
					getContentResolver().openFileDescriptor(photoUri, "r");
                Bitmap bitmap = BitmapFactory.decodeFileDescriptor(parcelFileDescriptor.getFileDescriptor());
                parcelFileDescriptor.close();

                File targetFile = new File(cacheFilePath);
				try (FileOutputStream fileOutputStream = new FileOutputStream(targetFile)) {
					// PNG is lossless, so the quality value 100 has no effect; any existing file
					// at cacheFilePath is replaced.
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
					fileOutputStream.flush();
				}

                //return generated file path.
                return cacheFilePath;
            }
            catch(Exception e) {
				Log.e("mivara.nativeservices", e.getMessage());
				// The error text is returned in the same slot as the path, so onPostExecute
				// forwards either one unchanged and Unity must tell them apart by content.
				return e.getMessage();
            }
        }
		
		@Override
		protected void onPostExecute(String resultFile) {
			// Only a null or empty result, such as an exception without a message, becomes the
			// empty reply; the cached target is read now, at completion.
			if(resultFile != null && resultFile.length() > 0) {
                UnityPlayer.UnitySendMessage(cacheObject, cacheMethod, resultFile);
			}
			else {
                UnityPlayer.UnitySendMessage(cacheObject, cacheMethod, "");
			}
		}
    }

    class PingGoogleTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... args) {
            HttpURLConnection urlConnection = null;
			try {
				URL url = new URL(args[0]);
				urlConnection = (HttpURLConnection) url.openConnection();
				InputStream in = new BufferedInputStream(urlConnection.getInputStream());
				// A single read of at most 4096 bytes is enough to show the server answered; the
				// data is discarded.
				byte[] buffer = new byte[1024 * 4];
				in.read(buffer, 0, 1024 * 4);
			} catch (Exception e) {
                e.printStackTrace();
                // toasts must be shown on the UI thread
                final String message = "ERROR" + e.getMessage();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(DeepLinkActivity.this, message, Toast.LENGTH_LONG).show();
                    }
                });
			} finally {
				urlConnection.disconnect();
			}

            // The return value is ignored; onPostExecute shows the finished toast whether or not
            // the request failed.
            return "";
        }
		
		@Override
		protected void onPostExecute(String resultFile) {
			Toast.makeText(DeepLinkActivity.this, "PING GOOGLE FINISHED", Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Follows the same flow as SaveBitmapTask, but opens the picker's content URI through the
     * content resolver instead of a file path.
     */
    class DecodeImageUriTask extends AsyncTask<Uri, Void, String> {
		@Override
		protected String doInBackground(Uri... args) {
            try {
                ParcelFileDescriptor parcelFileDescriptor =
					getContentResolver().openFileDescriptor(args[0], "r");
                Bitmap bitmap = BitmapFactory.decodeFileDescriptor(parcelFileDescriptor.getFileDescriptor());
                parcelFileDescriptor.close();

                File targetFile = new File(cacheFilePath);
				try (FileOutputStream fileOutputStream = new FileOutputStream(targetFile)) {
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
					fileOutputStream.flush();
				}

                //return generated file path.
                return cacheFilePath;
            }
            catch(Exception e) {
                    Log.e("mivara.nativeservices", e.getMessage());
                    return e.getMessage();
            }
        }
		
		@Override
		protected void onPostExecute(String resultFile) {
			if(resultFile != null && resultFile.length() > 0) {
                UnityPlayer.UnitySendMessage(cacheObject, cacheMethod, resultFile);
			}
			else {
                UnityPlayer.UnitySendMessage(cacheObject, cacheMethod, "");
			}
		}
    }



}
