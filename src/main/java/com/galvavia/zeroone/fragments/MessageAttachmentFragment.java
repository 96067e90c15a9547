/*
 * Lets the user type or dictate a message, optionally attach a camera photo, and send it through a
 * listener. Tapping the camera creates two empty temp files (full photo and preview) whose paths
 * are kept in fields and saved across activity recreation. After a capture, the full photo is
 * decoded into an on-screen thumbnail and re-encoded into a smaller JPEG in the preview file. Send
 * with no photo passes only the text. With a photo, Send fetches a bucket link, uploads the full
 * photo and then the preview, and passes both URLs; any failure falls back to text only. The temp
 * files are deleted on Remove, after sending, and on dismissal.
 */
package com.galvavia.zeroone.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.galvavia.zeroone.R;
import com.galvavia.zeroone.api.Api;
import com.galvavia.zeroone.models.ImageLink;
import com.galvavia.zeroone.utils.UiUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MessageAttachmentFragment extends BaseTextDialogFragment {

	public static final String TAG = MessageAttachmentFragment.class.getSimpleName();

	/**
	 * Request code that onActivityResult matches to recognise the camera's result.
	 */
	private static final int REQUEST_TAKE_PHOTO = 1;

	protected ImageView ivCamera;
	protected ImageView ivPreviewImage;
	protected FrameLayout flPreviewImage;
	protected ImageView ivRemove;

	private MessageAttachmentFragmentListener mListener;

	/**
	 * Absolute path of the full-size photo file; a non-empty value makes Send take the upload
	 * path, and Remove sets it back to null.
	 */
	private String mCurrentPhotoPath;
	/**
	 * Path of the downscaled JPEG written by createPreviewImage, uploaded as the second stage
	 * after the full photo.
	 */
	private String mPreviewCurrentPhotoPath;
	/**
	 * Holds the full photo's URL until the preview upload also succeeds, so the listener gets both
	 * URLs in one call.
	 */
	private String mFullImageUrl;
	private String mPreviewImageUrl;

	private Api mApi;

	public static MessageAttachmentFragment newInstance() {
		return new MessageAttachmentFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mApi = Api.getInstance();
		// The camera app may outlive this activity; its photo comes back to the saved paths.
		if (savedInstanceState != null) {
			mCurrentPhotoPath = savedInstanceState.getString("photo_path");
			mPreviewCurrentPhotoPath = savedInstanceState.getString("preview_photo_path");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("photo_path", mCurrentPhotoPath);
		outState.putString("preview_photo_path", mPreviewCurrentPhotoPath);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Replacing the button click listeners in onShow overrides AlertDialog's built-in
		// handling, so a tap no longer closes the dialog and it stays open until dismiss() runs at
		// the end of the send or cancel path.
		final AlertDialog dialog = setupCustomDialog().create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				final Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
				final Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
				positiveButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Both buttons are disabled first so further taps cannot start a second
						// send or cancel while a send or upload is already running.
						positiveButton.setEnabled(false);
						negativeButton.setEnabled(false);
						if (TextUtils.isEmpty(mCurrentPhotoPath)) {
							if (mListener != null) {
								mListener.clickOnSend(etMessage.getText().toString(), null, null);
							}
							dismiss();
						} else {
							File photoFile = new File(mCurrentPhotoPath);
							if (photoFile.exists()) {
								UiUtils.showProgressDialog(getActivity(), getString(R.string.progress_uploading_image));
								// Upload is chained: the bucket link comes first, then uploadImage
								// sends the full photo and from its callback the preview.
								mApi.getImageBucketUrl(new Api.ApiCallback<ImageLink>() {
									@Override
									public void onSuccess(final ImageLink imageLink) {
										uploadImage(imageLink.getLink(), mCurrentPhotoPath);
									}

									@Override
									public void onFailure(Exception ex) {
										// Without a bucket link, the message is still delivered,
										// as text only, and the temp files are discarded.
										UiUtils.cancelProgressDialog();
										deleteImageFiles();
										if (mListener != null) {
											mListener.clickOnSend(etMessage.getText().toString(), null, null);
										}
										dismiss();
									}
								});
							}
						}
					}
				});
				negativeButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						dismiss();
					}
				});
			}
		});
		// A photo taken before the activity was recreated shows again.
		if (!TextUtils.isEmpty(mCurrentPhotoPath) && new File(mCurrentPhotoPath).length() > 0) {
			showThumbnail();
		}
		return dialog;
	}

	@Override
	protected AlertDialog.Builder setupCustomDialog() {
		final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
				getActivity(), R.style.Theme_AppCompat_Light_Dialog_Alert_Custom);

		LinearLayout dialogView = (LinearLayout) UiUtils.getLayoutInflater(getActivity()).inflate(R.layout.fragment_custom_cam_mic_dialog, null);

		dialogBuilder.setPositiveButton(R.string.send, null);
		dialogBuilder.setNegativeButton(R.string.cancel, null);

		etMessage = (EditText) dialogView.findViewById(R.id.et_message);
		ivRecognizeVoice = (ImageView) dialogView.findViewById(R.id.iv_recognize_voice);
		ivRecognizeVoice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startRecognition();
			}
		});
		ivCamera = (ImageView) dialogView.findViewById(R.id.iv_camera);
		ivCamera.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (getActivity() == null) {
					return;
				}
				// Devices without a camera get a toast; when no app can handle the capture intent,
				// the tap does nothing.
				if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
					Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
						File photoFile = null;
						try {
							photoFile = createImageFile();
						} catch (IOException ex) {
							// Error occurred while creating the File
						}
						// Continue only if the File was successfully created
						if (photoFile != null) {
							// A FileProvider content URI lets the camera app write into this app's
							// private file; the authority string must match a FileProvider
							// declared by the app.
							Uri photoURI = FileProvider.getUriForFile(getActivity(), "ai.z1.fileprovider", photoFile);
							takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
							// The captured image is written straight into photoFile, and the
							// outcome comes back in onActivityResult with REQUEST_TAKE_PHOTO.
							startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
						}
					}
				} else {
					UiUtils.showToast(getActivity(), getString(R.string.notification_camera_unavailable), Toast.LENGTH_SHORT);
				}
			}
		});

		ivPreviewImage = (ImageView) dialogView.findViewById(R.id.iv_preview_image);
		flPreviewImage = (FrameLayout) dialogView.findViewById(R.id.fl_preview_image);
		ivRemove = (ImageView) dialogView.findViewById(R.id.iv_remove);
		ivRemove.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Clearing mCurrentPhotoPath makes the next Send text-only; the preview path stays
				// set, but its file has already been deleted.
				ivPreviewImage.setImageBitmap(null);
				flPreviewImage.setVisibility(View.GONE);
				deleteImageFiles();
				mCurrentPhotoPath = null;
			}
		});

		dialogBuilder.setView(dialogView);

		return dialogBuilder;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// The listener is told about every dismissal, including the one that follows a send.
		if (mListener != null) {
			mListener.dismissMessageDialog();
		}
		// Temp files are deleted on every dismissal, whether or not anything was sent, but not
		// when the dialog only goes with its destroyed activity: the recreated one keeps them.
		if (isAdded()) {
			deleteImageFiles();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
		// On success the thumbnail is drawn from the full file, then the preview file is written;
		// any other result for this request discards the files.
		if ((requestCode == REQUEST_TAKE_PHOTO) && (resultCode == Activity.RESULT_OK)) {
			showThumbnail();
			createPreviewImage();
		} else if (requestCode == REQUEST_TAKE_PHOTO) {
			// A cancelled capture leaves only empty files behind: they go as with Remove.
			ivRemove.performClick();
		}
	}

	public void setListener(MessageAttachmentFragmentListener listener) {
		mListener = listener;
	}

	/**
	 * Both files are created empty before the camera runs; createTempFile appends a generated part
	 * to the "JPEG_"-plus-timestamp prefix, so two captures in the same second still get distinct
	 * names, and the preview adds "preview_" to the shared prefix.
	 */
	private File createImageFile() throws IOException {
		// Create an image file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String imageFileName = "JPEG_" + timeStamp + "_";
		File storageDir = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		File image = File.createTempFile(
				imageFileName,  /* prefix */
				".jpg",         /* suffix */
				storageDir      /* directory */
		);
		File previewImage = File.createTempFile(
				imageFileName + "preview_",  /* prefix */
				".jpg",         /* suffix */
				storageDir      /* directory */
		);

		// The paths are stored before returning, so onSaveInstanceState can keep them if the
		// activity is recreated while the camera is open.
		mCurrentPhotoPath = image.getAbsolutePath();
		mPreviewCurrentPhotoPath = previewImage.getAbsolutePath();
		return image;
	}

	private void showThumbnail() {
		// The thumbnail is decoded downsampled toward size_preview_image pixels, not at the
		// photo's full resolution.
		final int targetThumbInPixel = (int) getResources().getDimension(R.dimen.size_preview_image);

		// Get the dimensions of the bitmap
		BitmapFactory.Options bmOptions = getBitmapOptions(targetThumbInPixel, mCurrentPhotoPath);

		// Decode the image file into a Bitmap sized to fill the view
		Bitmap bitmap = BitmapFactory.decodeFile(mCurrentPhotoPath, bmOptions);
		ivPreviewImage.setImageBitmap(bitmap);
		flPreviewImage.setVisibility(View.VISIBLE);
	}

	private void createPreviewImage() {
		// The preview sent to the server is scaled toward size_preview_image_server and re-encoded
		// as JPEG at quality 80.
		final int targetPreviewInPixel = (int) getResources().getDimension(R.dimen.size_preview_image_server);

		// Opening the stream first truncates the preview file before decoding, so a failed decode
		// leaves it empty until Remove deletes it.
		try (FileOutputStream fos = new FileOutputStream(new File(mPreviewCurrentPhotoPath))) {
			BitmapFactory.Options bmOptions = getBitmapOptions(targetPreviewInPixel, mCurrentPhotoPath);
			Bitmap bitmap = BitmapFactory.decodeFile(mCurrentPhotoPath, bmOptions);
			if (bitmap == null) {
				// An empty or unreadable photo can't be shown or sent: it goes as with Remove.
				ivRemove.performClick();
				return;
			}
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
		} catch (IOException ex) {
		}
	}

	/**
	 * A bounds-only decode reads the photo's size, and inSampleSize becomes the smaller of
	 * width/target and height/target, so the shorter side stays near or above the target. Example:
	 * a 4000x3000 photo with target 300 gives min(13, 10) = 10, which the decoder rounds down to
	 * 8, yielding 500x375. A photo smaller than the target gives 0, which the decoder treats as 1.
	 */
	@NonNull
	private BitmapFactory.Options getBitmapOptions(int targetSizeInPixel, String path) {
		// Get the dimensions of the bitmap
		BitmapFactory.Options bmOptions = new BitmapFactory.Options();
		bmOptions.inJustDecodeBounds = true;

		BitmapFactory.decodeFile(path, bmOptions);
		int photoWidth = bmOptions.outWidth;
		int photoHeight = bmOptions.outHeight;

		// Determine how much to scale down the image
		int scaleFactor = Math.min(photoWidth / targetSizeInPixel, photoHeight / targetSizeInPixel);

		// Decode the image file into a Bitmap sized to fill the view
		bmOptions.inJustDecodeBounds = false;
		bmOptions.inSampleSize = scaleFactor;
		bmOptions.inPurgeable = true;
		return bmOptions;
	}

	/**
	 * Does nothing for an empty path or a missing file, and leaves both path fields unchanged.
	 */
	private void deleteImageFiles() {
		if (!TextUtils.isEmpty(mCurrentPhotoPath)) {
			File file = new File(mCurrentPhotoPath);
			if (file.exists()) {
				file.delete();
			}
		}
		if (!TextUtils.isEmpty(mPreviewCurrentPhotoPath)) {
			File file = new File(mPreviewCurrentPhotoPath);
			if (file.exists()) {
				file.delete();
			}
		}
	}

	/**
	 * Calls itself once. A success for the full-photo path stores its URL and uploads the preview
	 * path; a success for any other path completes the send with both URLs. A failure at either
	 * stage sends the text with null URLs, dropping any URL already received.
	 */
	private void uploadImage(final String urlBucket, final String imagePath) {
		mApi.uploadImage(urlBucket, imagePath, new Api.ApiCallback<String>() {
			@Override
			public void onSuccess(String imageUrl) {
				if (imagePath.equals(mCurrentPhotoPath)) {
					mFullImageUrl = imageUrl;
					uploadImage(urlBucket, mPreviewCurrentPhotoPath);
				} else {
					mPreviewImageUrl = imageUrl;
					UiUtils.cancelProgressDialog();
					deleteImageFiles();
					if (mListener != null) {
						mListener.clickOnSend(etMessage.getText().toString(), mFullImageUrl, mPreviewImageUrl);
					}
					dismiss();
				}
			}

			@Override
			public void onFailure(Exception ex) {
				UiUtils.cancelProgressDialog();
				deleteImageFiles();
				if (mListener != null) {
					mListener.clickOnSend(etMessage.getText().toString(), null, null);
				}
				dismiss();
			}
		});
	}

	/**
	 * clickOnSend receives null for both URLs whenever no image was uploaded; dismissMessageDialog
	 * is called from onDismiss.
	 */
	public interface MessageAttachmentFragmentListener {
		void clickOnSend(String text, String url, String previewUrl);
		void dismissMessageDialog();
	}

}
