/*
 * Shows one partner offer taken from the launching Intent: the partner's name and logo when a
 * partner is present, the offer's points, description and PLU, and a Codabar barcode drawn on a
 * background task. The redeem button shows a progress dialog, calls Api.redeem with the offer's
 * partner and offer ids, and closes the screen when the call finishes, showing a toast if it
 * failed. The offer extra is required, because its getters are called without a null check. mApi
 * is assigned at the end of onCreate and used only when redeem is clicked.
 */
package com.galvavia.zeroone.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.CodaBarWriter;
import com.galvavia.zeroone.R;
import com.galvavia.zeroone.api.Api;
import com.galvavia.zeroone.models.PartnerOffer;
import com.galvavia.zeroone.models.Person;
import com.galvavia.zeroone.utils.NinePatchBuilder;
import com.galvavia.zeroone.utils.PictureUtils;
import com.galvavia.zeroone.utils.UiUtils;

public class PartnerOfferDetailsActivity extends AppCompatActivity {

  /**
   * Intent extra keys read with getParcelableExtra in onCreate.
   */
  public static final String EXTRA_VALUE_PARTNER_OFFER = "partner_offer";
  public static final String EXTRA_VALUE_PARTNER = "partner";

  private Person mPartner;
  private PartnerOffer mPartnerOffer;

  private Toolbar toolbar;

  private ImageView ivBackground;

  private TextView tvTitlePartnerOfferDetails;

  private ImageView ivBack;

  private ImageView ivProfileImage;
  private TextView tvCountPoints;
  private TextView tvDescription;
  private TextView tvPlu;
  private Button btnRedeem;

  private Api mApi;
  private ImageView ivBarcode;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Intent intent = getIntent();
    if (intent != null) {
      mPartnerOffer = intent.getParcelableExtra(EXTRA_VALUE_PARTNER_OFFER);
      mPartner = intent.getParcelableExtra(EXTRA_VALUE_PARTNER);
    }

    setContentView(R.layout.activity_partner_offer_details);

    toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    ivBackground = (ImageView) findViewById(R.id.iv_background);
    ivBackground.setImageDrawable(PictureUtils.getImageForActionBar(this, R.drawable.splash));

    tvTitlePartnerOfferDetails = (TextView) findViewById(R.id.tv_title_partner_offer_details);

    ivBack = (ImageView) findViewById(R.id.iv_back);
    ivBack.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });

    ivProfileImage = (ImageView) findViewById(R.id.iv_profile_image);
    // The partner is optional; without it the title and the logo are removed from the layout
    // (GONE), not just hidden.
    if (mPartner != null) {
      tvTitlePartnerOfferDetails.setText(mPartner.getName());
      // The logo loads asynchronously, and company_no_avatar is shown while loading and if the
      // load fails.
      Glide.with(this)
          .load(mPartner.getIconUrl())
          .apply(RequestOptions.placeholderOf(R.drawable.company_no_avatar))
          .apply(RequestOptions.errorOf(R.drawable.company_no_avatar))
          .into(ivProfileImage);
    } else {
      tvTitlePartnerOfferDetails.setVisibility(View.GONE);
      ivProfileImage.setVisibility(View.GONE);
    }

    tvCountPoints = (TextView) findViewById(R.id.tv_count_points);
    tvDescription = (TextView) findViewById(R.id.tv_description);
    tvCountPoints.setText(String.valueOf(mPartnerOffer.getPoints()));
    tvDescription.setText(mPartnerOffer.getShortDescription());

    tvPlu = (TextView) findViewById(R.id.tv_plu);
    // TextUtils.isEmpty is true for both null and "", so either case shows "PLU  0000"; a PLU of
    // "1234" shows "PLU  1234".
    tvPlu.setText(TextUtils.isEmpty(mPartnerOffer.getPlu()) ? "PLU  0000" : "PLU  " + mPartnerOffer.getPlu());

    btnRedeem = (Button) findViewById(R.id.btn_redeem);
    btnRedeem.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The dialog is shown before the request, and both callbacks cancel it before finish().
        UiUtils.showProgressDialog(PartnerOfferDetailsActivity.this, getString(R.string.progress_dialog_processing));
        // mApi is set at the end of onCreate, which finishes before any click can be delivered.
        mApi.redeem(mPartnerOffer.getPartnerId(), mPartnerOffer.getOfferId(), new Api.ApiCallback<Object>() {
          // Success and failure both dismiss the dialog and close the screen; a failure is
          // reported in a toast.
          @Override
          public void onSuccess(Object result) {
            UiUtils.cancelProgressDialog();
            finish();
          }

          @Override
          public void onFailure(Exception ex) {
            UiUtils.cancelProgressDialog();
            UiUtils.showToast(PartnerOfferDetailsActivity.this, getString(R.string.error_redeem), Toast.LENGTH_LONG);
            finish();
          }
        });
      }
    });

    // getDimension returns pixels as a float; the cast drops any fraction.
    int w = (int) getResources().getDimension(R.dimen.width_points_badge);
    int h = (int) getResources().getDimension(R.dimen.height_points_badge);

    // Builds the badge background from bg_points_badge at w by h, with a stretch segment from
    // 0.490 to 0.510 across the width and from 0 to 1 down the height.
    NinePatchBuilder patchBuilder = new NinePatchBuilder(getResources())
        .addStretchSegmentX(0.490f, 0.510f)
        .addStretchSegmentY(0f, 1f)
        .setDrawable(R.drawable.bg_points_badge, w, h);

    tvCountPoints.setBackground(patchBuilder.build());

    ivBarcode = (ImageView) findViewById(R.id.iv_barcode);
    createBarcode();

    mApi = Api.getInstance();
  }

  private void createBarcode() {
    // Without a barcode no task is started and the barcode view keeps its layout content.
    if (TextUtils.isEmpty(mPartnerOffer.getBarcode())) {
      return;
    }

    // Encoding and the per-pixel loop run in doInBackground, off the main thread; onPostExecute
    // sets the image on the main thread. The barcode string arrives as strings[0] through execute.
    new AsyncTask<String, Void, Bitmap>() {

      @Override
      protected Bitmap doInBackground(String... strings) {
        CodaBarWriter codaBarWriter = new CodaBarWriter();
        try {
          // Both requested sizes are 0, so the matrix comes out at the size the writer produces
          // for this content.
          BitMatrix bitMatrix = codaBarWriter.encode(strings[0], BarcodeFormat.CODABAR, 0, 0);
          return convertBitMatrixToBitmap(bitMatrix);
        } catch (WriterException e) {
          e.printStackTrace();
        }
        // Reached only after a WriterException; onPostExecute then sets a null bitmap.
        return null;
      }

      @Override
      protected void onPostExecute(Bitmap bitmap) {
        ivBarcode.setImageBitmap(bitmap);
      }

      // Copies the matrix one pixel per module: set modules become black and unset ones white, at
      // the matrix's own width and height.
      private Bitmap convertBitMatrixToBitmap(BitMatrix bitMatrix) {
        int width = bitMatrix.getWidth();
        int height = bitMatrix.getHeight();

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        for (int x = 0; x < width; x++) {
          for (int y = 0; y < height; y++) {
            bitmap.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
          }
        }

        return bitmap;
      }
    }.execute(mPartnerOffer.getBarcode());

  }
}
